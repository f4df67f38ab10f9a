/*
 * Translates the app's user-facing strings from Portuguese to English at lookup time. A static
 * block fills one shared map with Portuguese keys and English values when the class is first
 * loaded. init then picks the language from a preference or the device locale and stores the
 * choice in a static flag. t reads that flag on every call and either returns its argument
 * untouched or swaps it for the mapped English text. Callers pass the Portuguese literal itself,
 * so that text is both the lookup key and the Portuguese output, and there is no separate
 * Portuguese table.
 */
package com.valrito;

import java.util.HashMap;
import java.util.Locale;

/**
 * All members are static, so the language choice is process-wide and every caller sees the same
 * flag once init has set it.
 */
final class Tr {
    /**
     * Keyed by exact Portuguese text compared with String.equals, so case, accents, punctuation,
     * leading or trailing spaces and embedded newlines must match the caller's literal character
     * for character. This field must stay declared above the static block: static initializers run
     * in textual order, and if the block ran first, addTranslation would find a null map and class
     * initialization would fail with ExceptionInInitializerError.
     */
    private static final HashMap<String, String> translations = new HashMap<>();
    /**
     * Starts false, so until init runs, t returns every string in Portuguese; init is the only
     * place that changes it.
     */
    private static boolean english = false;
    static {
        // The block runs once, when the class is initialized, before any call to t or init can
        // proceed. Each call adds one pair; a repeated Portuguese key would silently replace the
        // earlier English value, because the map keeps only the last put.
        addTranslation("Arquivos", "Files");
        addTranslation("Editor de texto", "Text editor");
        addTranslation("Navegador", "Browser");
        addTranslation("Mídia", "Media");
        addTranslation("Imagens", "Images");
        addTranslation("Compactados", "Archives");
        addTranslation("Calculadora", "Calculator");
        addTranslation("Câmera", "Camera");
        addTranslation("Relógio", "Clock");
        addTranslation("Calendário", "Calendar");
        addTranslation("Monitor do sistema", "System monitor");
        addTranslation("Configurações", "Settings");
        // The trailing space is part of the key, so "Erro: " (a prefix) and the bare "Erro"
        // further down are two distinct entries, each with its own English form.
        addTranslation("Erro: ", "Error: ");
        addTranslation("Abrir", "Open");
        addTranslation("Extrair tudo", "Extract all");
        addTranslation("Criar ZIP", "Create ZIP");
        addTranslation("Abra um arquivo .zip, .tar, .tgz ou .gz", "Open a .zip, .tar, .tgz or .gz file");
        // Ends with a spaced dash so that more text can follow it; a lookup of the bare title
        // "Compactados" matches the earlier entry and gets "Archives" instead.
        addTranslation("Compactados — ", "Archives — ");
        addTranslation("Lendo...", "Reading...");
        // The leading space and the two spaces around the dash belong to the key and are kept in
        // the English value, so the spacing is the same in either language.
        addTranslation(" item(ns)  —  ", " item(s)  —  ");
        addTranslation("Formato não suportado (use ZIP, TAR, TGZ ou GZ)", "Unsupported format (use ZIP, TAR, TGZ or GZ)");
        addTranslation("Abra um arquivo primeiro", "Open a file first");
        addTranslation("Extrair para a pasta", "Extract to folder");
        addTranslation("Extraindo...", "Extracting...");
        addTranslation("Extraído em ", "Extracted to ");
        addTranslation("Formato não suportado", "Unsupported format");
        addTranslation("De uma pasta", "From a folder");
        addTranslation("De um arquivo", "From a file");
        addTranslation("Salvar ZIP em", "Save ZIP to");
        addTranslation("Compactando...", "Compressing...");
        addTranslation("ZIP criado: ", "ZIP created: ");
        addTranslation("Nova aba", "New tab");
        addTranslation("Recarregar", "Reload");
        addTranslation("Pesquisar ou digitar endereço", "Search or type an address");
        addTranslation("Limite de 8 abas (memória)", "Limit of 8 tabs (memory)");
        addTranslation("Sem título", "Untitled");
        addTranslation("Navegador — ", "Browser — ");
        addTranslation("Erro", "Error");
        addTranslation("Anotações deste dia", "Notes for this day");
        addTranslation("Trocar câmera", "Switch camera");
        addTranslation("Este aparelho não tem câmera", "This device has no camera");
        addTranslation("Câmera indisponível (em uso por outro app?)", "Camera unavailable (in use by another app?)");
        addTranslation("Erro ao configurar a câmera", "Error configuring the camera");
        addTranslation("Erro ao iniciar a prévia", "Error starting the preview");
        addTranslation("Foto salva em DCIM/Valrito", "Photo saved to DCIM/Valrito");
        addTranslation("Erro ao salvar: ", "Error saving: ");
        addTranslation("Tempo esgotado!", "Time's up!");
        addTranslation("Iniciar / Pausar", "Start / Pause");
        addTranslation("Zerar", "Reset");
        // "Hora" here and "Tempo" further down both map to "Time", so two different Portuguese
        // labels become identical in English.
        addTranslation("Hora", "Time");
        addTranslation("Cronômetro", "Stopwatch");
        addTranslation("Temporizador", "Timer");
        addTranslation("desligado", "off");
        addTranslation("ligado", "on");
        addTranslation("Permissão negada", "Permission denied");
        addTranslation("Pesquisar aplicativos", "Search apps");
        addTranslation("Não foi possível abrir este aplicativo", "Could not open this app");
        addTranslation("Sem rede", "No network");
        addTranslation("Móvel", "Mobile");
        addTranslation("Modelo: ", "Model: ");
        // This long key is separate from the bare "não" entry below: looking up "não" returns just
        // "no", while this full text returns the whole English sentence.
        addTranslation("não (o Valrito usa só Java, funciona igual)", "no (Valrito is pure Java, it works the same)");
        // The leading newline is part of the key, so "Tela: " without it misses this entry and
        // falls back to Portuguese. The bare "Tela" key later maps to "Display" instead.
        addTranslation("\nTela: ", "\nScreen: ");
        addTranslation("\nMemória por app: ", "\nMemory per app: ");
        addTranslation("sim", "yes");
        addTranslation("não", "no");
        addTranslation("O Crosswalk falhou antes; usando o WebView do sistema", "Crosswalk failed before; using the system WebView");
        addTranslation("WebView do sistema (escolhido por você)", "System WebView (your choice)");
        addTranslation("WebView do sistema (este APK não inclui o Crosswalk)", "System WebView (this APK does not include Crosswalk)");
        addTranslation("WebView do sistema (Android 5+ tem um WebView atualizável)", "System WebView (Android 5+ has an updatable WebView)");
        addTranslation("WebView do sistema (este aparelho não tem NEON)", "System WebView (this device has no NEON)");
        addTranslation("Baixando para Downloads...", "Downloading to Downloads...");
        addTranslation("Não foi possível baixar", "Could not download");
        addTranslation("Acima", "Up");
        addTranslation("Início", "Home");
        addTranslation("Raiz /", "Root /");
        addTranslation("Nova pasta", "New folder");
        addTranslation("Colar", "Paste");
        addTranslation("Atualizar", "Refresh");
        addTranslation("Não foi possível criar a pasta", "Could not create the folder");
        addTranslation("Sem permissão para abrir esta pasta", "No permission to open this folder");
        addTranslation("Arquivos — ", "Files — ");
        addTranslation("Copiar", "Copy");
        addTranslation("Mover", "Move");
        addTranslation("Renomear", "Rename");
        addTranslation("Excluir", "Delete");
        addTranslation("Propriedades", "Properties");
        addTranslation("Copiado — use Colar na pasta de destino", "Copied — use Paste in the destination folder");
        addTranslation("Pronto para mover — use Colar na pasta de destino", "Ready to move — use Paste in the destination folder");
        addTranslation("Não foi possível renomear", "Could not rename");
        // This key and the next are fragments that start or stop mid-sentence, the first ending
        // with an opening quote; each is matched on its own, so any text placed between them is
        // not translated by these entries.
        addTranslation("Excluir \"", "Delete \"");
        addTranslation(" e todo o conteúdo?", " and all its contents?");
        addTranslation("Caminho: ", "Path: ");
        addTranslation("\nTamanho: ", "\nSize: ");
        addTranslation("\nModificado: ", "\nModified: ");
        addTranslation("\nLeitura: ", "\nRead: ");
        addTranslation("  Escrita: ", "  Write: ");
        addTranslation("Nada para colar", "Nothing to paste");
        addTranslation("Não dá para colar uma pasta dentro dela mesma", "Can't paste a folder into itself");
        addTranslation("Pasta", "Folder");
        addTranslation("Não foi possível criar ", "Could not create ");
        addTranslation("Ajustar", "Fit");
        addTranslation("Abra uma imagem", "Open an image");
        addTranslation("Imagens — ", "Images — ");
        addTranslation("Carregando...", "Loading...");
        addTranslation("Não foi possível abrir", "Could not open");
        addTranslation("Endereço do vídeo/áudio", "Video/audio address");
        addTranslation("Mídia — ", "Media — ");
        addTranslation("Formato não suportado por este aparelho", "Format not supported by this device");
        addTranslation("Armazenamento", "Storage");
        addTranslation("Bateria", "Battery");
        addTranslation("Processos (memória)", "Processes (memory)");
        addTranslation("CPU: indisponível neste Android", "CPU: unavailable on this Android");
        addTranslation("Leitor de PDF", "PDF reader");
        addTranslation("Abrir em outro app", "Open in another app");
        addTranslation("Nenhum leitor de PDF instalado", "No PDF reader installed");
        addTranslation("Abra um PDF", "Open a PDF");
        addTranslation("Android 4.x: o leitor interno ainda não existe; use \"Abrir em outro app\"", "Android 4.x: there is no built-in reader yet; use \"Open in another app\"");
        addTranslation("Android 4.x: toque em \"Abrir em outro app\"", "Android 4.x: tap \"Open in another app\"");
        addTranslation("Não foi possível abrir o PDF", "Could not open the PDF");
        // The two leading spaces are kept in both languages, so the spacing around whatever sits
        // before this label does not change.
        addTranslation("  Página ", "  Page ");
        addTranslation("Escolher esta pasta", "Choose this folder");
        addTranslation(".. (subir)", ".. (up)");
        addTranslation("Aparência", "Appearance");
        addTranslation("Usar uma imagem como papel de parede...", "Use an image as wallpaper...");
        addTranslation("Relógio de 24 horas", "24-hour clock");
        addTranslation("Tela inicial", "Home screen");
        addTranslation("Definir o Valrito como tela inicial", "Set Valrito as the home screen");
        addTranslation("Configurações do Android", "Android settings");
        addTranslation("Tela", "Display");
        addTranslation("Data e hora", "Date and time");
        addTranslation("Todas", "All");
        addTranslation("Som", "Sound");
        addTranslation("Idioma", "Language");
        addTranslation("Automático", "Automatic");
        addTranslation("Motor em uso", "Engine in use");
        addTranslation("WebView do sistema", "System WebView");
        addTranslation("Vale para as próximas abas", "Applies to new tabs");
        addTranslation("Sobre este aparelho", "About this device");
        addTranslation("Não disponível neste aparelho", "Not available on this device");
        // This key and the next carry HTML markup; the English values keep the same tags in the
        // same places, so the fragments nest the same way in either language.
        addTranslation("<h2>Não foi possível abrir a página</h2><p>", "<h2>Could not open the page</h2><p>");
        addTranslation("</p><p>Em Android 4.x muitos sites HTTPS modernos não funcionam neste navegador.</p></body></html>", "</p><p>On Android 4.x many modern HTTPS sites do not work in this browser.</p></body></html>");
        addTranslation("Certificado não confiável", "Untrusted certificate");
        addTranslation("Não foi possível validar o certificado deste site (comum em Android antigo). Continuar mesmo assim? Seus dados podem ficar expostos.", "Could not validate this site's certificate (common on old Android). Continue anyway? Your data may be exposed.");
        addTranslation("Continuar", "Continue");
        addTranslation("Nome longo inválido", "Invalid long name");
        addTranslation("TAR truncado", "Truncated TAR");
        addTranslation("Limpar", "Clear");
        // Starts and ends with a newline, and the caller's literal must contain both for the match
        // to succeed; otherwise the Portuguese text is shown.
        addTranslation("\n^C (shell reiniciado)\n", "\n^C (shell restarted)\n");
        addTranslation("\n[processo encerrado]\n", "\n[process ended]\n");
        addTranslation("Erro ao iniciar o shell: ", "Error starting the shell: ");
        addTranslation("[shell parado — toque em Ctrl+C para reiniciar]\n", "[shell stopped — tap Ctrl+C to restart]\n");
        addTranslation("comando", "command");
        addTranslation("Novo", "New");
        addTranslation("Salvar", "Save");
        addTranslation("Salvar como", "Save as");
        // Lower-case "sem título" is its own key, separate from "Sem título" above, because
        // HashMap lookups are case sensitive; both entries are needed for both capitalizations to
        // translate.
        addTranslation("sem título", "untitled");
        addTranslation("Arquivo grande demais para o editor (máx. 2 MB)", "File too large for the editor (max. 2 MB)");
        addTranslation("Erro ao abrir: ", "Error opening: ");
        addTranslation("Salvo", "Saved");
        addTranslation("Descartar as alterações não salvas?", "Discard unsaved changes?");
        addTranslation("Descartar", "Discard");
        addTranslation("Salvar alterações?", "Save changes?");
        addTranslation("Adicionar atalho", "Add shortcut");
        addTranslation("Adicionar widget", "Add widget");
        addTranslation("Nova pasta de apps", "New app folder");
        addTranslation("Papel de parede e configurações", "Wallpaper and settings");
        addTranslation("Aplicativo do Valrito...", "Valrito app...");
        addTranslation("Pasta de apps...", "App folder...");
        addTranslation("Arquivo...", "File...");
        addTranslation("Pasta do aparelho...", "Device folder...");
        addTranslation("Site (endereço)...", "Website (address)...");
        addTranslation("Endereço do site", "Website address");
        addTranslation("Notas adesivas", "Sticky notes");
        addTranslation("Remover da área de trabalho", "Remove from desktop");
        addTranslation("Remover este widget?", "Remove this widget?");
        addTranslation("Anote aqui...", "Write here...");
        addTranslation("Fixar na dock", "Pin to dock");
        addTranslation("Desafixar da dock", "Unpin from dock");
        addTranslation("Adicionar à área de trabalho", "Add to desktop");
        addTranslation("Mover para pasta", "Move to folder");
        addTranslation("Mover para pasta...", "Move to folder...");
        addTranslation("Tirar da pasta", "Remove from folder");
        addTranslation("Menu principal (sem pasta)", "Main menu (no folder)");
        addTranslation("Nova pasta...", "New folder...");
        addTranslation("Nome da pasta", "Folder name");
        addTranslation("Pasta vazia. Use \"Mover para pasta\" no menu de um app.", "Empty folder. Use \"Move to folder\" in an app's menu.");
        addTranslation("Excluir pasta", "Delete folder");
        addTranslation("Nova janela", "New window");
        addTranslation("Fechar todas as janelas", "Close all windows");
        addTranslation("Abrir informações", "Open info");
        addTranslation("O Valrito já é a tela inicial", "Valrito is already the home screen");
        addTranslation("Para trocar a tela inicial: abra as informações do launcher atual, toque em \"Limpar padrões\" e depois no botão Home do aparelho. O Android vai perguntar qual usar; escolha o Valrito.", "To change the home screen: open the current launcher's info, tap \"Clear defaults\", then press the device Home button. Android will ask which one to use; choose Valrito.");
        addTranslation("Pasta criada. Use \"Mover para pasta\" no menu de um app (toque longo) para colocar apps nela.", "Folder created. Use \"Move to folder\" in an app's menu (long press) to put apps in it.");
        addTranslation("Sobre o Valrito", "About Valrito");
        addTranslation("Versão", "Version");
        addTranslation("Desenvolvedor", "Developer");
        addTranslation("Escritório", "Office");
        addTranslation("Jogos", "Games");
        // The Portuguese and English values are identical, so in English mode this lookup returns
        // the same text it would return with no entry at all.
        addTranslation("+ Slide", "+ Slide");
        addTranslation("Abra uma imagem para editar", "Open an image to edit");
        addTranslation("Abra uma imagem primeiro", "Open an image first");
        addTranslation("Ajustes", "Adjustments");
        addTranslation("Aleatório", "Shuffle");
        addTranslation("Alinhar", "Align");
        addTranslation("Aplicar corte", "Apply crop");
        addTranslation("Apresentar", "Present");
        addTranslation("Apresentações", "Presentations");
        addTranslation("Arraste sobre a imagem para escolher a área", "Drag over the image to choose the area");
        addTranslation("Balde", "Fill");
        addTranslation("Bandeira", "Flag");
        addTranslation("Boom!", "Boom!");
        addTranslation("Borracha", "Eraser");
        addTranslation("Brilho", "Brightness");
        addTranslation("Centro", "Center");
        addTranslation("Computador pensando...", "Computer thinking...");
        addTranslation("Conta-gotas", "Picker");
        addTranslation("Contorno", "Outline");
        addTranslation("Contraste", "Contrast");
        addTranslation("Copiado", "Copied");
        addTranslation("Cor", "Color");
        addTranslation("Cor de fundo", "Fill color");
        addTranslation("Cor do texto", "Text color");
        addTranslation("Cortar", "Crop");
        addTranslation("Desfazer", "Undo");
        addTranslation("Desfocar", "Blur");
        addTranslation("Dica", "Hint");
        addTranslation("Difícil", "Hard");
        addTranslation("Dir.", "Right");
        addTranslation("Documentos", "Documents");
        addTranslation("Duplicar", "Duplicate");
        addTranslation("Editar texto", "Edit text");
        addTranslation("Editor de imagens", "Image editor");
        addTranslation("Elipse", "Ellipse");
        addTranslation("Empate (afogamento)", "Draw (stalemate)");
        addTranslation("Erro ao ler a biblioteca: ", "Error reading the library: ");
        addTranslation("Escolha a área de corte arrastando sobre a imagem", "Choose the crop area by dragging over the image");
        addTranslation("Espelhar", "Mirror");
        addTranslation("Esq.", "Left");
        addTranslation("Excluir slide", "Delete slide");
        addTranslation("Fim de jogo", "Game over");
        // "Fácil", "Médio" and "Difícil" are translated here as standalone words, while the
        // "Nível: ..." lines below need their own full-string keys, because t does no partial or
        // word-by-word matching.
        addTranslation("Fácil", "Easy");
        addTranslation("Girar dir.", "Rotate right");
        addTranslation("Girar esq.", "Rotate left");
        addTranslation("Gráfico", "Chart");
        addTranslation("Inverter", "Flip");
        addTranslation("Linha", "Line");
        addTranslation("Lista", "List");
        addTranslation("Lápis", "Pencil");
        addTranslation("Memória insuficiente", "Not enough memory");
        // "Minas" and "Campo Minado" (near the end) are separate keys with separate English
        // values, "Mines" and "Minesweeper", so each caller gets the form matching the exact
        // literal it passes.
        addTranslation("Minas", "Mines");
        addTranslation("Médio", "Medium");
        addTranslation("Música", "Music");
        addTranslation("Nada tocando", "Nothing playing");
        addTranslation("Negativo", "Negative");
        addTranslation("Novo jogo", "New game");
        addTranslation("Novo tamanho (ex.: 50% ou 800x600)", "New size (e.g. 50% or 800x600)");
        addTranslation("Não foi possível abrir: ", "Could not open: ");
        addTranslation("Não foi possível tocar esta faixa", "Could not play this track");
        addTranslation("Não há números no intervalo", "There are no numbers in the range");
        addTranslation("Nível: Fácil", "Level: Easy");
        addTranslation("Nível: Médio", "Level: Medium");
        addTranslation("Nível: Difícil", "Level: Hard");
        addTranslation("P&B", "B&W");
        addTranslation("Parabéns! Sudoku resolvido.", "Congratulations! Sudoku solved.");
        addTranslation("Parabéns, você ganhou!", "Congratulations, you won!");
        addTranslation("Pasta...", "Folder...");
        addTranslation("Planilha", "Spreadsheet");
        addTranslation("Pontos", "Score");
        addTranslation("Preenchido", "Filled");
        addTranslation("Recorde", "Best");
        addTranslation("Redimensionar", "Resize");
        addTranslation("Refazer", "Redo");
        addTranslation("Repetir", "Repeat");
        addTranslation("Retângulo", "Rectangle");
        addTranslation("Salvar como (.docx, .odt ou .txt)", "Save as (.docx, .odt or .txt)");
        // The ".jpg ou .png" and ".png ou .jpg" prompts differ only in order and are therefore two
        // keys; each English value keeps the same order as its key.
        addTranslation("Salvar como (.jpg ou .png)", "Save as (.jpg or .png)");
        addTranslation("Salvar como (.png ou .jpg)", "Save as (.png or .jpg)");
        addTranslation("Salvar como (.pptx ou .odp)", "Save as (.pptx or .odp)");
        addTranslation("Salvar como (.xlsx, .ods ou .csv)", "Save as (.xlsx, .ods or .csv)");
        addTranslation("Saturação", "Saturation");
        addTranslation("Selecione o texto primeiro", "Select the text first");
        addTranslation("Selecione os números (toque longo e arraste)", "Select the numbers (long press and drag)");
        addTranslation("Sem fundo", "No fill");
        addTranslation("Sua vez (brancas)", "Your turn (white)");
        addTranslation("Sépia", "Sepia");
        addTranslation("Tamanho inválido", "Invalid size");
        addTranslation("Tempo", "Time");
        addTranslation("Texto", "Text");
        addTranslation("Toque na imagem para colocar o texto", "Tap the image to place the text");
        addTranslation("Toque num objeto primeiro", "Tap an object first");
        addTranslation("Toque numa casa e escolha um número", "Tap a cell and choose a number");
        addTranslation("Toque à direita para avançar, à esquerda para voltar; Voltar sai", "Tap right to go forward, left to go back; Back exits");
        addTranslation("Vez do computador", "Computer's turn");
        addTranslation("Você ganhou!", "You won!");
        addTranslation("Xeque-mate — o computador venceu", "Checkmate — the computer won");
        addTranslation("Xeque-mate — você venceu!", "Checkmate — you won!");
        addTranslation("xeque!", "check!");
        // The last three entries are game names; like every entry they only take effect in English
        // mode and leave the Portuguese output unchanged.
        addTranslation("Campo Minado", "Minesweeper");
        addTranslation("Xadrez", "Chess");
        addTranslation("Paciência", "Solitaire");
    }

    /**
     * A null preference, or the literal "auto", defers to the language code of the device's
     * default Locale; any other value is used as given. Only a code beginning with "pt" keeps
     * Portuguese, and every other language gets English. For example, "auto" on a device whose
     * locale language is "pt" gives english=false, "en" or "es" gives true, and "pt" gives false.
     * Calling it again later switches only the lookups made afterwards; strings already returned
     * by t stay as they were.
     */
    static void init(String pref) {
        String l = (pref == null || pref.equals("auto")) ? Locale.getDefault().getLanguage() : pref;
        // startsWith rather than equals also matches a preference such as "pt_BR". The test is
        // case sensitive, so "PT" would select English. Locale.getLanguage returns a lowercase
        // code, so the "auto" path matches "pt" as expected.
        english = !l.startsWith("pt");
    }

    /**
     * In Portuguese mode the argument comes back unchanged without touching the map. In English
     * mode it looks up the exact string, and a miss returns the Portuguese input rather than null
     * or an error, so an untranslated label still shows readable text. For example, with
     * english=true, t("Salvar") gives "Save", while t("Salvo!") finds no key and gives back
     * "Salvo!".
     */
    static String t(String pt) {
        if (!english) return pt;
        String s = translations.get(pt);
        return s != null ? s : pt;
    }

    /**
     * Private, so entries can only be added from this class, in practice by the static block.
     * Because put overwrites, adding an existing Portuguese key replaces its English value rather
     * than keeping both.
     */
    private static void addTranslation(String pt, String en) { translations.put(pt, en); }
}
