/*
 * Plain holder with public mutable fields and no behavior; one target game carries weekly stat
 * rows, while related games keep only name, icon and package.
 */
package com.samsung.android.gametuner.thin.data;

/**
 * A POJO holding the result of recommended games.
 */

public class RecommendResult {

    public String result_code;
    public String description;
    public String method;
    public String func;
    /**
     * Stays null until assigned, like every array and String field here.
     */
    public RelatedGame[] related_games;
    public TargetGame target_game;

    public static class TargetGame {
        public String game_name;
        public String icon_image;
        public String pkg_name;
        public String genre;
        public String company;
        public String store_type;
        public String store_link;
        public Stat[] stats;

        public static class Stat {
            /**
             * Unset int fields default to zero, and nothing here validates or orders the values.
             */
            public int week;
            public int play_count;
            public int duration;
            public int player;
        }
    }

    public static class RelatedGame {
        public String game_name;
        public String icon_image;
        public String pkg_name;
    }
}
