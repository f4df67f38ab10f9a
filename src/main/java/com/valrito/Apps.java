/*
 * Holds the fixed catalog of app definitions and turns an id string into its AppDef or a new
 * DeskApp. byId scans ALL; create uses its own if-else chain. An id therefore has to appear in
 * both places to be listed and also launchable.
 */
package com.valrito;

/**
 * Catálogo de aplicativos + fábrica que instancia o aplicativo certo a partir
 * do id.
 */
final class Apps {

    /**
     * Ids must be unique because byId returns the first match. Glyphs repeat ("M" and "P" several
     * times), so only the id tells apps apart. Every color has an 0xFF alpha byte, and group is
     * "", "office" or "games".
     */
    static final AppDef[] ALL = {
        new AppDef("files",     "Arquivos",     "F",   0xFFE95420, ""),
        new AppDef("editor",    "Editor de texto", "T", 0xFF3465A4, "office"),
        new AppDef("browser",  "Navegador",     "W",   0xFFFF7139, ""),
        new AppDef("terminal", "Terminal",     ">_",  0xFF4E3A4A, ""),
        new AppDef("media",    "Mídia",        "M",   0xFF8E44AD, ""),
        new AppDef("images",   "Imagens",      "I",   0xFF2E8B57, ""),
        new AppDef("pdf",      "PDF",          "PDF", 0xFFC0392B, "office"),
        new AppDef("archive",  "Compactados",  "Z",   0xFF8D6E63, ""),
        new AppDef("calc",     "Calculadora",  "=",   0xFF16A085, "office"),
        new AppDef("camera",   "Câmera",       "C",   0xFFEC6896, ""),
        new AppDef("clock",    "Relógio",      "R",   0xFF7A7CE8, ""),
        new AppDef("calendar", "Calendário",   "D",   0xFFA0CE46, "office"),
        new AppDef("monitor",  "Monitor do sistema", "M", 0xFF40AAD0, ""),
        new AppDef("music",    "Música",       "M",   0xFFD84315, ""),
        new AppDef("imgedit",  "Editor de imagens", "E", 0xFF1565C0, ""),
        new AppDef("paint",    "Paint",        "P",   0xFFF9A825, ""),
        new AppDef("writer",   "Documentos",   "W",   0xFF0D47A1, "office"),
        new AppDef("sheet",    "Planilha",     "P",   0xFF1B5E20, "office"),
        new AppDef("slides",   "Apresentações","A",   0xFFE65100, "office"),
        new AppDef("mines",    "Campo Minado", "C",   0xFF37474F, "games"),
        new AppDef("g2048",    "2048",         "2048",0xFFFF6F00, "games"),
        new AppDef("sudoku",   "Sudoku",       "S",   0xFF303F9F, "games"),
        new AppDef("chess",    "Xadrez",       "X",   0xFF4E342E, "games"),
        new AppDef("solitaire","Paciência",    "P",   0xFF1B5E20, "games"),
        new AppDef("settings", "Configurações","S",   0xFF607D8B, ""),
    };

    static AppDef byId(String id) {
        // Linear, case-sensitive scan; a null id never equals a stored id, so the result is then
        // null, the same as for an unknown id.
        for (AppDef a : ALL) if (a.id.equals(id)) return a;
        return null;
    }

    /** Cria a instância do app a partir do id; null se o id for desconhecido. */
    static DeskApp create(String id, ValritoActivity ctx) {
        DeskApp a = null;
        // Each of the 25 ids in ALL has a branch here, and each call builds a new instance.
        // Comparison is case-sensitive, and a null id throws NullPointerException at this first
        // equals.
        if (id.equals("files")) a = new FileManagerApp(ctx);
        else if (id.equals("editor")) a = new TextEditorApp(ctx);
        else if (id.equals("browser")) a = new BrowserApp(ctx);
        else if (id.equals("terminal")) a = new TerminalApp(ctx);
        else if (id.equals("media")) a = new MediaApp(ctx);
        else if (id.equals("images")) a = new ImageViewerApp(ctx);
        else if (id.equals("pdf")) a = new PdfApp(ctx);
        else if (id.equals("archive")) a = new ArchiveApp(ctx);
        else if (id.equals("calc")) a = new CalculatorApp(ctx);
        else if (id.equals("settings")) a = new SettingsApp(ctx);
        else if (id.equals("camera")) a = new CameraApp(ctx);
        else if (id.equals("clock")) a = new ClockApp(ctx);
        else if (id.equals("calendar")) a = new CalendarApp(ctx);
        else if (id.equals("monitor")) a = new MonitorApp(ctx);
        else if (id.equals("music")) a = new MusicApp(ctx);
        else if (id.equals("imgedit")) a = new ImageEditorApp(ctx);
        else if (id.equals("paint")) a = new PaintApp(ctx);
        else if (id.equals("writer")) a = new WriterApp(ctx);
        else if (id.equals("sheet")) a = new SheetApp(ctx);
        else if (id.equals("slides")) a = new SlidesApp(ctx);
        else if (id.equals("mines")) a = new MinesApp(ctx);
        else if (id.equals("g2048")) a = new G2048App(ctx);
        else if (id.equals("sudoku")) a = new SudokuApp(ctx);
        else if (id.equals("chess")) a = new ChessApp(ctx);
        else if (id.equals("solitaire")) a = new SolitaireApp(ctx);
        return a;
    }
}
