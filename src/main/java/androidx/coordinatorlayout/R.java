package androidx.coordinatorlayout;

public final class R {
    public static final class styleable {
        public static final int[] CoordinatorLayout = {2130903585, 2130903970};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130903596, 2130903597, 2130903598, 2130903647, 2130903657, 2130903658};
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131755802;
    }

    public static final class id {
        public static final int bottom = 2131230818;
        public static final int end = 2131230920;
        public static final int left = 2131230981;
        public static final int none = 2131231120;
        public static final int right = 2131231155;
        public static final int start = 2131231219;
        public static final int top = 2131231272;
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130903326;
        public static final int keylines = 2130903585;
        public static final int layout_anchor = 2130903596;
        public static final int layout_anchorGravity = 2130903597;
        public static final int layout_behavior = 2130903598;
        public static final int layout_dodgeInsetEdges = 2130903647;
        public static final int layout_insetEdge = 2130903657;
        public static final int layout_keyline = 2130903658;
        public static final int statusBarBackground = 2130903970;
    }
}
