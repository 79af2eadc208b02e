package com.dalribex.audio.stream;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static final int ic_backward_icon = 2131165299;

        public static final int ic_forward_icon = 2131165300;

        public static final int ic_pause_icon = 2131165303;

        public static final int ic_play_icon = 2131165304;

        public static final int ic_stat_buraq_icon = 2131165305;

        public static final int ic_stop_icon = 2131165307;

        private drawable() {
        }
    }
}
