/*
 * Holds a fraction as int numerator and denominator, where 0 in either one means no value. The
 * two-int constructor reduces positive pairs, and times, divides and clone all go through it. A
 * double becomes a whole number, a multiple of 1/1001, or a decimal fraction, tried in that order.
 */
package com.galleno.common;

public class Rational 
{
    public int Num = 0;
    
    public int Den = 0;

    public Rational()
    {

    }

    /**
     * Reduced only when both are positive: 6/4 becomes 3/2, while -6/4 and 0/5 stay as given.
     */
    public Rational(int num, int den)
    {
        int divisor = 1;

        if(num > 0 && den > 0)
        {
            divisor = gcd(num, den);
        }

        Num = num / divisor;

        Den = den / divisor;
    }

    public Rational(int num)
    {
        Num = num;
        Den = 1;
    }

    public Rational(double num)
    {
        setFromDouble(num);
    }

    private int gcd(int a, int b) 
    {
        if(b == 0) 
            return a; 

        return gcd(b, a % b); 
    } 

    /**
     * 23.976 is not within 0.01 of 24, but 1001 times it is 23999.976, within 0.1 of 24000, giving
     * 24000/1001. 0.75 fails both tests; the loop stops at den 100, where 75 is exact, and
     * dividing by gcd 25 gives 3/4. Values under 1e-8, negatives included, give 0/0.
     */
    private void setFromDouble(double num)
    {
        if(num < 1e-8)
        {
            Num = 0;

            Den = 0;
        }
        else
        {
            double integerPart = (double)(int)Math.round(num);
            if(Math.abs(num - integerPart) < .01)
            {
                Num = (int)integerPart;
                Den = 1;
            }
            else
            {
                double test = 1001.0 * num;
                integerPart = (double)(int)Math.round(test);
                if(Math.abs(test - integerPart) < .1)
                {
                    Num = (int)Math.round(test);
                    Den = 1001;
                }
                else
                {
                    int den = 1;
                    
                    while (Math.abs(den * num - (double)(int)Math.round(den * num)) >= den * 1e-7) 
                    {
                        den *= 10;

                        if(den == 10000000)
                            break;
                    }

                    int g = gcd((int)Math.round(den * num), den);

                    Num = (int)Math.round(num * den) / g;

                    Den = den / g;
                }
            }
        }
    }

    public boolean IsNull()
    {
        return Num == 0 || Den == 0;
    }

    public double ToDouble()
    {
        if(Den != 0)
            return (double)Num / (double)Den;

        return 0.0;     
    }

    public Rational times(Rational b)
    {
        Rational result = new Rational(Num * b.Num, Den * b.Den);
        return result;
    }

    public Rational divides(Rational b)
    {
        Rational result = new Rational(Num * b.Den, Den * b.Num);
        return result;
    }

    /**
     * Compares fields exactly; it overloads rather than overrides Object.equals.
     */
    public boolean equals(Rational y) 
    {
        return Num == y.Num && Den == y.Den;
    }

    public boolean equals(Rational y, double precision) 
    {
        return Math.abs(this.ToDouble() - y.ToDouble()) <= precision;
    }

    @Override
    public Rational clone()
    {
        return new Rational(Num, Den);
    }
}
