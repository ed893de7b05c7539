/*
 * Decrypts HLS data with an AES-CBC Cipher keyed by the first 16 bytes of the supplied key, and
 * any other EncryptionType throws at construction. The first call to decrypt initializes the
 * cipher. After that, data streams through update, and doFinal runs when the caller marks the last
 * chunk.
 */
package com.galleno.common;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypter {
    private EncryptionType type = EncryptionType.Unspecified;
    private SecretKey key = null;
    private Cipher cipher = null;
    private boolean initialized = false;

    private int blockSize;
    private byte[] iv;

    public Encrypter(EncryptionType type,  byte[] key) throws Exception {
        this.type = type;

        blockSize = 16;
        iv = new byte[blockSize];

        //set default implementation
        String cipherImplementation = "AES/CBC/PKCS7Padding";
        switch(this.type) {
        case Hls:
            cipher = Cipher.getInstance(cipherImplementation);
            this.key = new SecretKeySpec(key, 0, blockSize, "AES");
            break;    
        default:
            throw new Exception("Not implemented");
        }
    }

    public int decrypt(PacketBuffer buffer, PacketBuffer decryptedBuffer, boolean last) throws Exception {
        // Initialization happens once per instance, so this IV applies to every later call,
        // including calls made after doFinal.
        if(!this.initialized) {
            IvParameterSpec param = new IvParameterSpec(this.iv, 0, this.blockSize);

            this.cipher.init(Cipher.DECRYPT_MODE, this.key, param);
            this.initialized = true;
        }

        int decrypted = 0;
        switch(this.type) {
        case Hls:
            if(last) {
                //last data,  use doFinal()
                decrypted = this.cipher.doFinal(
                                buffer.Buffer(), 
                                    decryptedBuffer.Buffer());
            }
            else {
                decrypted = this.cipher.update(
                                buffer.Buffer(), 
                                    decryptedBuffer.Buffer());
            }
            break;
        default:
            throw new Exception("Not implemented");

        }
        // This is the number of bytes written into decryptedBuffer's ByteBuffer. It can differ
        // from the input size because CBC emits whole blocks and doFinal strips the padding.
        return decrypted;
    }

}
