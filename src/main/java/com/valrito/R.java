package com.valrito;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int ft_file                = 0x7f010000;
        public static final int ft_folder                = 0x7f010001;
        public static final int ic_archive                = 0x7f010002;
        public static final int ic_browser                = 0x7f010003;
        public static final int ic_calc                = 0x7f010004;
        public static final int ic_calendar                = 0x7f010005;
        public static final int ic_camera                = 0x7f010006;
        public static final int ic_chess                = 0x7f010007;
        public static final int ic_clock                = 0x7f010008;
        public static final int ic_editor                = 0x7f010009;
        public static final int ic_files                = 0x7f01000a;
        public static final int ic_g2048                = 0x7f01000b;
        public static final int ic_images                = 0x7f01000c;
        public static final int ic_imgedit                = 0x7f01000d;
        public static final int ic_launcher                = 0x7f01000e;
        public static final int ic_media                = 0x7f01000f;
        public static final int ic_mines                = 0x7f010010;
        public static final int ic_monitor                = 0x7f010011;
        public static final int ic_music                = 0x7f010012;
        public static final int ic_paint                = 0x7f010013;
        public static final int ic_pdf                = 0x7f010014;
        public static final int ic_settings                = 0x7f010015;
        public static final int ic_sheet                = 0x7f010016;
        public static final int ic_slides                = 0x7f010017;
        public static final int ic_solitaire                = 0x7f010018;
        public static final int ic_sudoku                = 0x7f010019;
        public static final int ic_terminal                = 0x7f01001a;
        public static final int ic_writer                = 0x7f01001b;
        public static final int is_archive                = 0x7f01001c;
        public static final int is_browser                = 0x7f01001d;
        public static final int is_calc                = 0x7f01001e;
        public static final int is_calendar                = 0x7f01001f;
        public static final int is_camera                = 0x7f010020;
        public static final int is_chess                = 0x7f010021;
        public static final int is_clock                = 0x7f010022;
        public static final int is_editor                = 0x7f010023;
        public static final int is_files                = 0x7f010024;
        public static final int is_g2048                = 0x7f010025;
        public static final int is_images                = 0x7f010026;
        public static final int is_imgedit                = 0x7f010027;
        public static final int is_media                = 0x7f010028;
        public static final int is_mines                = 0x7f010029;
        public static final int is_monitor                = 0x7f01002a;
        public static final int is_music                = 0x7f01002b;
        public static final int is_paint                = 0x7f01002c;
        public static final int is_pdf                = 0x7f01002d;
        public static final int is_settings                = 0x7f01002e;
        public static final int is_sheet                = 0x7f01002f;
        public static final int is_slides                = 0x7f010030;
        public static final int is_solitaire                = 0x7f010031;
        public static final int is_sudoku                = 0x7f010032;
        public static final int is_terminal                = 0x7f010033;
        public static final int is_writer                = 0x7f010034;
        public static final int tb_back                = 0x7f010035;
        public static final int tb_extract                = 0x7f010036;
        public static final int tb_fit                = 0x7f010037;
        public static final int tb_fwd                = 0x7f010038;
        public static final int tb_home                = 0x7f010039;
        public static final int tb_new                = 0x7f01003a;
        public static final int tb_newfolder                = 0x7f01003b;
        public static final int tb_open                = 0x7f01003c;
        public static final int tb_paste                = 0x7f01003d;
        public static final int tb_pause                = 0x7f01003e;
        public static final int tb_play                = 0x7f01003f;
        public static final int tb_plus                = 0x7f010040;
        public static final int tb_refresh                = 0x7f010041;
        public static final int tb_save                = 0x7f010042;
        public static final int tb_trash                = 0x7f010043;
        public static final int tb_up                = 0x7f010044;
        public static final int wp_azul                = 0x7f010045;
        public static final int wp_berinjela                = 0x7f010046;
        public static final int wp_escuro                = 0x7f010047;
        public static final int wp_laranja                = 0x7f010048;
    }
    public static final class string {
        private string() {}
        public static final int app_name                = 0x7f020000;
    }
    public static final class style {
        private style() {}
        public static final int AppTheme                = 0x7f030000;
    }
}
