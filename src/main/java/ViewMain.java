/*
 * Desktop JavaFX viewer for electronic invoices found in a working folder and its subfolders
 * (.xml, .p7m, .tsd, .eml, .msg). Loading walks the folder, opens a splash stage and runs a
 * background Task that passes each file through Load and ReadXML into listFatture, counting
 * failures in errorLoading. onLoadingSucceeded then builds the supplier, customer and invoice
 * FilteredLists and the year tabs. Any change to the tabs, search boxes, combo or list selections
 * refilters invoices through AggiornaFiltroSuFatture. The selected invoice is rendered through the
 * active XSL into HTML in the WebView, and the dialogs share the Functions helper and the settings
 * preferences node.
 */
import de.codecentric.centerdevice.MenuToolkit;

import entities.Attachments;
import entities.Feed;
import entities.Invoice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;
import javafx.util.Duration;

import net.lingala.zip4j.core.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.controlsfx.control.PopOver;

import utility.Badge;
import utility.DesktopApi;
import utility.Email;
import utility.Functions;
import utility.ReadXML;
import utility.Sign;
import utility.ZoomingPane;

public class ViewMain extends Application {

    /**
     * Accent colour for the directory and stylesheet labels once they hold a real value.
     * colAzzurroTenue below fills the main scene, and colAzzurroScuro colours names, document
     * types and the file-name label inside the preview and the invoice cells.
     */
    private Color colAzzurro = Color.rgb(46, 175, 235);
    private Color colAzzurroTenue = Color.rgb(206, 227, 237);
    private Color colAzzurroScuro = Color.rgb(12, 132, 186); // rgb(12, 132, 186)
    /**
     * Static, so a WebView made by an earlier start call is reused: start builds one only while
     * this field is still null. engine is its WebEngine. previewFiles loads each rendered invoice
     * into it, and start loads into it the help page shown when nothing is selected.
     */
    private static WebView webView;
    private static WebEngine engine;
    /**
     * Helper passed in by the constructor. It supplies the temp folder path, XSL transforms,
     * notifications, logging, printing and persisted options such as proxy values, the view in use
     * and accepted terms.
     */
    private Functions myFunctions;
    /**
     * One parser shared by every file of a loading run. Loading hands it to Load, which runs on
     * the loading task's background thread, so one parser serves the whole run in file order.
     */
    private ReadXML readXML = new ReadXML();
    /**
     * Rebuilt for each .msg or .eml file in Load and set back to null once that file has been
     * handled.
     */
    private Email email;
    /**
     * Used in two places. During loading, it extracts the XML carried by .p7m and .tsd files.
     * Later, VerifySignMark uses it to read the signature data of the selected invoice's original
     * file.
     */
    private Sign sign = new Sign();
    /**
     * Read once in start through myFunctions.getVersion(). ShowInfoApp and
     * createWindowCondizioniUso append it to their titles when it is not the empty string.
     */
    private static String applicationVersion;
    /**
     * Creo la scena principale dell'applicazione dove andr??? a mettere tutti gli
     * altri elementi (bottoni, tabelle, ecc..)
     */
    private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);
    /**
     * Creo un oggetto vertical buttons (contentr??? tutti i bottoni presenti nel
     * pannello sulla sinistra)
     */
    private VBox vboxMain = new VBox();
    /**
     * Formato per la scrittura della data relativa alle fatture
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat formatDateFeedRSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Listview che conterr??? l'anagrafica dei {Cedenti prestatori}
     */
    private ListView<Invoice> listViewCedentePrestatore = new ListView<>();
    /**
     * TextField da utilizzare per il filtro sulla ListView Cedenti prestatori
     */
    private TextField textFilterCedentePrestatore = new TextField();
    /**
     * Listview che conterr??? l'anagrafica dei {Cessionari committenti}
     */
    private ListView<Invoice> listViewCessionarioCommittente = new ListView<>();
    /**
     * TextField da utilizzare per il filtro sulla ListView Cessionario committente
     */
    private TextField textFilterCessionarioCommittente = new TextField();
    /**
     * Listview che conterr??? l'elenco TOTALE delle fatture
     */
    private ListView<Invoice> listViewFatture = new ListView<>();
    /**
     * TextField da utilizzare per il filtro sulla ListView Fatture
     */
    private TextField textFilterFatture = new TextField();
    /**
     * Lista di tutte le Fatture che verranno mandate in
     * visualizzazione. Questa lista è la lista NON filtrata; nella
     * listViewFatture vado a mettere la relativa lista filtrata
     */
    private final List<Invoice> listFatture = new ArrayList<>();
    /**
     * Files found by the last walk in Loading, kept only for the five supported extensions. The
     * loading task iterates it in order and uses its size as the progress total.
     */
    private List<File> arrayFiles = new ArrayList<>();
    /**
     * Lista filtrata dei cedente prestatore: a seconda di quale anno-mese viene
     * selezionato nella combobox, va a filtrare di conseguenza le ListVew
     * relativa a cedente prestatore, cessionario committente, fatture
     */
    private FilteredList<Invoice> listFilterCedentePrestatore;
    /**
     * Lista filtrata dei cessionario committente: a seconda di quale anno-mese
     * viene selezionato nella combobox, va a filtrare di conseguenza le
     * ListVew relativa a cedente prestatore, cessionario committente, fatture
     */
    private FilteredList<Invoice> listFilterCessionarioCommittente;
    /**
     * Lista filtrata delle fatture: a seconda di quale anno-mese viene
     * selezionato nella combobox, va a filtrare di conseguenza le ListVew
     * relativa a cedente prestatore, cessionario committente, fatture
     */
    private FilteredList<Invoice> listFilterFatture;
    /**
     * TabPane per il filtro dell'anno da mettere in visione
     */
    private TabPane tabPaneYears = new TabPane();
    /**
     * TabPane per il filtro del mese da mettere in visione
     */
    private TabPane tabPaneMonths = new TabPane();
    /**
     * Label da mettere in primo piano se non è presenta alcuna fattura
     */
    private Label lblNoInvoicesFound = new Label("(Nessuna fattura presente)");
    /**
     * Label da mettere in primo piano se non è presenta alcun rigo nella lista
     * Cedente prestatore
     */
    private Label lblNoRowsFoundCedentePrestatore = new Label("(Nessun cedente prestatore)");
    /**
     * Label da mettere in primo piano se non è presenta alcun rigo nella lista
     * cessionario committente
     */
    private Label lblNoRowsFoundCessionarioCommittente = new Label("(Nessun cessionario committente)");
    /**
     * Lista filtrata della Ultime news, serve per poter fare il filtro
     */
    private FilteredList<Feed> listFilterFeed;
    /**
     * Listu non filtrata del feed, da utilizzare per il filtro
     */
    private List<Feed> listFeed = new ArrayList<>();
    /**
     * LoadFeed shows a loading animation as this list's placeholder. onFeedLoaded then swaps in
     * lblNoFeedFound and gives the list the filtered feed items.
     */
    private ListView<Feed> listViewFeed = new ListView<>(); //questa sar??? la listFiltered
    /**
     * TextField da utilizzare per il filtro della List View degli Ultimi feed
     */
    private TextField textFilterFeed = new TextField();
    /**
     * Placeholder set by onFeedLoaded. It is visible only while the filtered feed list is empty,
     * for example after a failed read or a search with no match.
     */
    private Label lblNoFeedFound = new Label("(Nessuna notizia trovata)");
    /**
     * Badge con il numero delle fatture
     */
    Badge _badgeNumFatture = new Badge();
    /**
     * Crea il bottone per le impostazioni
     */
    private Button btnSettings = new Button();
    /**
     * Crea il bottone con l'icona per il setup della directory
     */
    private Button btnDirectory = new Button("");
    /**
     * Crea il bottone con l'icona per il refresh della directory
     */
    private Button btnDirectoryRefresh = new Button("");
    /**
     * Crea il bottone con l'icona per selezionare il foglio di stile da utilizzare
     */
    private Button btnStyleSheets = new Button("");
    /**
     * Crea il bottone per poter scaricare l'ultimo stylesheet disponibile
     */
    private Button btnStyleSheetsDownload = new Button("");
    /**
     * Crea il bottone per la configurazione dei fogli di stile
     */
    private Button btnStyleSheetsConfig = new Button("");
    /**
     * Crea il bottone con l'icona per poter vedere il tutorial del programma
     */
    private Button btnTutorial = new Button("");
    /**
     * Crea il bottone per poter vedere la guida completa dell'applicazione
     */
    private Button btnGuide = new Button("");
    /**
     * Crea il bottone con l'icona per poter resettare la directory di
     * memorizzazione delle fatture
     */
    private Button btnReset = new Button("");
    /**
     * Crea il bottone con l'icona per l'invio di una email
     */
    private Button btnContact = new Button("");
    /**
     * Crea un bottone per la visualizzazione dell'EULA ovvero delle condizioni per l'utilizzo del Software
     */
    private Button btnCondizioniUso = new Button("");
    /**
     * Crea il bottone con l'icona per il riferimento sull'applicazione e chi la
     * ha sviluppata
     */
    private Button btnAbout = new Button("");
    /**
     * Crea il bottone-pulsante di chiusura del tutto
     */
    private Button btnExit = new Button("");

    /**
     * Working folder read by VerifyLoading and Loading. It is set from preferences in start and by
     * the refresh and folder buttons. The attachment export chooser inside the invoice cells also
     * stores its chosen folder here.
     */
    private File directory;
    /**
     * Last XSL file picked through btnStyleSheets. Its absolute path and name are stored in
     * preferences as the default stylesheet.
     */
    private File styleSheets;
    /**
     * Per-user preferences. The settings child node holds directoryDefault, styleSheetsDefaulPath,
     * styleSheetsDefaulName, optMessageMoreFiles and tutorial, which are read and written by
     * start, Loading, Reset and the stylesheet controls.
     */
    private static Preferences preferences = Preferences.userRoot();
    private static Preferences settings = preferences.node("settings");
    /**
     * Shows the stored working folder inside the settings popover. onLoadingSucceeded refreshes
     * its text, bold font and accent colour after a load that finds invoices.
     */
    private Label labelNomeDirectory = new Label("(Nessuna directory selezionata)");
    private Label labelNomeStyleSheets = new Label("(Nessun foglio di stile presente)");
    /**
     * Reusable popovers. Each ShowX method or PrintDocument sets the content and options and shows
     * the popover again, so at most one popover of each kind is open at a time.
     */
    private PopOver popOverSettings = new PopOver();
    private PopOver popOverPrint = new PopOver();
    private PopOver popOverVerifySign = new PopOver();
    private PopOver popOverAbout = new PopOver();
    private PopOver popOverGuide = new PopOver();
    private PopOver popOverAnteprimaAllegato = new PopOver();
    private PopOver popOverConfigProxy = new PopOver();
    private VBox vboxPreview = new VBox();
    /**
     * Zoom factor for the preview, bound to the ZoomingPane in start. It ranges from 0.5 to 1.5,
     * and 1.0 is actual size, which resetSliderValue restores.
     */
    private Slider slider = new Slider(0.5, 1.5, 1.0); //valore MIN--->MAX
    /**
     * Tutorial popovers, one per step. The step methods replace each field with the popover
     * returned by Functions.popover and hide the previous step's popover. CloseTutorial can
     * therefore hide whichever step is on screen.
     */
    private PopOver popOverDirectory = new PopOver();
    private PopOver popOverTabYears = new PopOver();
    private PopOver popOverTabMonth = new PopOver();
    private PopOver popOverCedentePrestatore = new PopOver();
    private PopOver popOverCessionarioCommitente = new PopOver();
    private PopOver popOverListFatture = new PopOver();
    private PopOver popOverButtonPrintAll = new PopOver();
    private PopOver popOverButtonCompletaSemplificata = new PopOver();
    private PopOver popOverButtonExport = new PopOver();
    private PopOver popOverButtonPrint = new PopOver();
    private PopOver popOverButtonSignMark = new PopOver();
    /**
     * One-shot timelines created by ShowTutorial, each holding a single key frame timed from the
     * start of the tutorial. CloseTutorial stops any whose frame has not fired yet.
     */
    private Timeline timelineDirectory;
    private Timeline timelineYears;
    private Timeline timelineMonth;
    private Timeline timelineCedentePrestatore;
    private Timeline timelineCessionarioCommitente;
    private Timeline timelineFatture;
    private Timeline timelinePrintAll;
    private Timeline timelineCompletaSemplificata;
    private Timeline timelineExport;
    private Timeline timelinePrint;
    private Timeline timelineSignMark;
    private Timeline timelineEnd;
    /**
     * Header box for the close-tutorial button. ShowTutorial adds it to hboxHeader, and
     * CloseTutorial or hideSignMarkPopOver remove it, so the button can be clicked only while a
     * tutorial runs.
     */
    private HBox hboxCloseTutorial = new HBox();
    /**
     * Button inside hboxCloseTutorial. Its action schedules CloseTutorial through runLater.
     */
    private Button closeTutorial = new Button();
    //Elementi per lo SPLASH
    private Stage loaderStage;
    private static final int SPLASH_WIDTH = 400;
    /**
     * The bundled font at size 16 for the splash progress label. The two 18-point loads below
     * serve the supplier title in the preview header and the titles of the tabs and the settings
     * popover.
     */
    private Font customFont = Font.loadFont(this.getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 16);
    
    private Pane loaderLayout;
    /**
     * Splash progress text. onLoadingStarted binds it to the task's message, so it shows
     * "Caricamento (n%)" while loading.
     */
    private Label labelProgress = new Label(); //label
    /**
     * Splash progress bar. Loader replaces it with a new instance each time, and onLoadingStarted
     * binds that instance to the task's progress.
     */
    private ProgressBar pProgress = new ProgressBar();
    private HBox hboxHeader = new HBox();
    private Font customFontMittente = Font.loadFont(this.getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18);
    private Font customFontTitle = Font.loadFont(this.getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18);
    /**
     * Context menu shared by the three lists, the left split pane and the main box. Each
     * right-click handler shows it at the pointer, but only while tabPaneYears is enabled.
     */
    private ContextMenu contextMenuApp = new ContextMenu();
    //--------------------
    private SplitPane splitPaneMain = new SplitPane();
    private SplitPane splitPaneGlobal = new SplitPane();
    /**
     * Multi-selection print button. onInvoiceSelected enables it only while more than one invoice
     * is selected, and start keeps it disabled until then.
     */
    private Button btnPrint = new Button("", new ImageView(new Image(this.getClass().getResource("res/print.png").toString())));
    /**
     * Replaced in start by the primary stage. It owns the file and folder dialogs and anchors the
     * attachment and proxy popovers.
     */
    private Stage mainStage = new Stage();
    /**
     * Preview header text set by onInvoiceSelected. It shows the supplier name, its Piva and, when
     * present, the recipient PEC, and it wraps when long.
     */
    private Label lblTitleCedentePrestatore = new Label("Cedente prestatore...");
    /**
     * Updated by onInvoiceSelected with the selected invoice's source file name after
     * myFunctions.NascondiDirDefault has processed it. It resets to "..." when nothing is
     * selected.
     */
    private Label lblNomeFileSuDisco = new Label("...");
    /**
     * Single-invoice export, print and signature buttons. They stay disabled until
     * onInvoiceSelected sees a single selected invoice, and the signature button also needs a
     * signed or time-stamped original.
     */
    private Button btnExportFile = new Button("", new ImageView(new Image(this.getClass().getResource("res/download.png").toString())));
    private Button btnPrintFile = new Button("", new ImageView(new Image(this.getClass().getResource("res/print.png").toString())));
    private Button btnVerifySign = new Button("", new ImageView(new Image(this.getClass().getResource("res/verifySign.png").toString())));
    /**
     * Failures in the last loading run: unreadable mail, missing or non-XML payload, XML parse
     * errors and null invoice bodies. Loading resets it to 0 before starting the task, and
     * onLoadingSucceeded reports it.
     */
    int errorLoading = 0; //codici di errore
    //WebView e WebEngine per l'anteprima dell'allegato
    private WebView browserAnteprima;
    private WebEngine webEngineAnteprima;
    /**
     * Invoice view selector with Completa, Semplificata and Ministeriale. Its listener switches
     * the active XSL, stores it and re-renders the selected invoice.
     */
    private ComboBox comboBoxStileFattura;
    /**
     * Proxy inputs recreated by createWindowConfigProxy for every proxy popover. saveProxyConfig
     * reads them, so it can run only after that window has been built.
     */
    private TextField tbProxyIndirizzoIP;
    private TextField tbProxyPorta;
    private TextField tbProxyUsername;
    private PasswordField tbProxyPassword;
    //Combobox per visualizzare le fatture contrassegnate
    private ComboBox comboBoxContrassegnate;
    /**
     * Hash keys of the invoices the user marked. They are loaded from disk at start and saved back
     * on every checkbox change. ReadXML flags each new invoice whose hash is in this list.
     */
    private List<String> _listFattureContrassegnate;
    /**
     * Memorizziamo l'anno e il mese selezionati
     */
    private int selectedYear = 0;
    /**
     * Month 1 to 12 taken from the selected month tab id, where 0 means every month. selectedYear
     * above works the same way, with a year number or 0.
     */
    private int selectedMonth = 0;
    /*
     * Stage per le condizioni d'uso
     */
    Stage popupCondizioniUso = new Stage();

    /**
     * Takes the shared helper. The no-argument constructor below passes a fresh Functions, and
     * that is the path used when the application is launched.
     */
    public ViewMain(Functions functions){
        myFunctions = functions;
    }

    /**
     * Used by launch in main, which needs a public no-argument constructor.
     */
    public ViewMain(){
        this(new Functions());
    }
    
    /**
     * Application.launch builds ViewMain through the public no-argument constructor and then calls
     * start on the JavaFX application thread.
     */
    public static void main(String[] args){
        launch(args);
    }

   
    @Override
    public void start(Stage stage) throws Exception {
        // Order inside start matters. The marked list is read before any invoice, so ReadXML can
        // flag marked ones. The WebView and engine exist before the stylesheet and folder
        // handling. A stored folder starts Loading, with its splash, before the main stage is
        // shown.
        myFunctions.Logga("--------------------------------------------------------------------------------");
        myFunctions.Logga("Inizio start ViewMain");

        
        // Carica i nomi dei file di origine delle fatture contrassegnate dall'utente
        _listFattureContrassegnate = myFunctions.CaricaListaContrassegnateDaDisco();
        
        

        mainStage = stage;
        myFunctions.Logga("passo 1");
        
        // Installs the macOS application menu. On other systems this call does nothing.
        createMenuOSX();

        myFunctions.Logga("passo 2");
        // Builds the WebView only while the static field is null. A construction error is only
        // logged, with its text and message.
        if (webView == null) {
        myFunctions.Logga("passo 2.1");
        try {
                webView = new WebView();
            myFunctions.Logga("passo 2.2");
            } catch (Exception e) {
                myFunctions.Logga("Exception new WebView");
                myFunctions.Logga("   " + e.toString());
                myFunctions.Logga("   " + e.getMessage());
            }
        }
                myFunctions.Logga("passo 2.3");
                webView.getStyleClass().add("web-view-custom");
                myFunctions.Logga("passo 2.4");
		// The preview has no built-in context menu, so right-clicks there do not offer browser
		// actions. setCache lets the node be cached as a bitmap.
		webView.setContextMenuEnabled(false);
                myFunctions.Logga("passo 2.5");
		webView.setCache(true);
                myFunctions.Logga("passo 2.6");
		// Batch print waits for a multi-selection, which onInvoiceSelected detects.
		btnPrint.setDisable(true);
                myFunctions.Logga("passo 2.7");
		// engine belongs to the shared WebView. All preview loads and the load-state listener
		// below use it.
		engine = webView.getEngine();

                myFunctions.Logga("passo 3");
                // Version text used later in the about and terms titles.
                applicationVersion = myFunctions.getVersion();
		
        // Plain 12-point labels until a folder or stylesheet is set. They then turn bold and take
        // the accent colour.
        labelNomeDirectory.setFont(Font.font("Arial", 12));
        labelNomeDirectory.setMinWidth(200);
        
        labelNomeStyleSheets.setFont(Font.font("Arial",12));
        labelNomeStyleSheets.setMinWidth(200);
		
        myFunctions.Logga("passo 4");
        lblNoRowsFoundCedentePrestatore.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
        lblNoRowsFoundCessionarioCommittente.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
        lblNoInvoicesFound.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
        lblNoFeedFound.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
		// A ListView shows its placeholder only while its item list is empty, for example before
		// the first load or when a search has no match.
		listViewCedentePrestatore.setPlaceholder(lblNoRowsFoundCedentePrestatore);
        listViewCessionarioCommittente.setPlaceholder(lblNoRowsFoundCessionarioCommittente);
        listViewFatture.setPlaceholder(lblNoInvoicesFound);
		
        //STAMPA
        lblTitleCedentePrestatore.setAlignment(Pos.CENTER_LEFT);
        lblTitleCedentePrestatore.setFont(customFontMittente);
        lblTitleCedentePrestatore.setWrapText(true);
		
        // The single-invoice buttons start disabled until a selection exists.
        btnExportFile.setDisable(true);
        btnPrintFile.setDisable(true);
        btnVerifySign.setDisable(true);

        myFunctions.Logga("passo 5");
        // Every change of the focused selected invoice goes to onInvoiceSelected, which updates
        // the header, the button states and the HTML preview.
        listViewFatture.getSelectionModel()
            .selectedItemProperty()
            .addListener((obs, oldInvoice, newInvoice) -> {
                onInvoiceSelected(obs, oldInvoice, newInvoice);
                
            });

        // set selection mode to multiple selection
        listViewFatture.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);        
        
        
        BooleanProperty listFattureIsEmpty = new SimpleBooleanProperty(listFilterFatture==null || listFilterFatture.size() <= 0);
        lblNoInvoicesFound.visibleProperty().bind(listFattureIsEmpty);
        
        BooleanProperty listCedentePrestatoreIsEmpty = new SimpleBooleanProperty(listFilterCedentePrestatore==null || listFilterCedentePrestatore.size() <= 0);
        lblNoRowsFoundCedentePrestatore.visibleProperty().bind(listCedentePrestatoreIsEmpty);
        
        BooleanProperty listCessionarioCommitente = new SimpleBooleanProperty(listFilterCessionarioCommittente==null || listFilterCessionarioCommittente.size() <= 0);
        lblNoRowsFoundCessionarioCommittente.visibleProperty().bind(listCessionarioCommitente);
        
        myFunctions.Logga("passo 6");
        // A stored stylesheet whose file still exists becomes the active one, and its name is
        // shown. A stored path to a missing file leaves both the active stylesheet and the label
        // unchanged.
        if (!settings.get("styleSheetsDefaulPath", "").isEmpty()) {
            File styleSheets = new File(settings.get("styleSheetsDefaulPath", ""));
            if (styleSheets.exists()) {
                myFunctions.setStyleSheetsFatt(settings.get("styleSheetsDefaulPath", ""));
                labelNomeStyleSheets.setText(settings.get("styleSheetsDefaulName", ""));
                labelNomeStyleSheets.setFont(Font.font("Arial", FontWeight.BOLD, 12));
                labelNomeStyleSheets.setTextFill(colAzzurro);
            }
        } else {
            // No stylesheet stored yet. The bundled XSL is copied into the temp folder in 1 KB
            // chunks, and that copy is stored as the default path and name.
            InputStream defaultStyleSheets = getClass().getClassLoader().getResourceAsStream("res/fatturapa_v1.2.xsl"); 
            OutputStream outputStyleSheets = new FileOutputStream(myFunctions.getPathTmp()+"fatturapa_v1.2.xsl"); 
            // The finally block runs even if copying throws: the copy is registered and both
            // streams are closed, and the exception then still leaves start.
            try { 
                byte[] buf = new byte[1024]; 
                int bytesRead;                 
                // read returns -1 at end of stream, which stops the loop. Each write uses only the
                // bytesRead bytes actually filled, so the last short chunk is copied exactly.
                while ((bytesRead = defaultStyleSheets.read(buf)) > 0) { 
                    outputStyleSheets.write(buf, 0, bytesRead); 
                }
            } 
            finally {
                myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp()+ "fatturapa_v1.2.xsl");
                settings.put("styleSheetsDefaulPath", myFunctions.getPathTmp()+ "fatturapa_v1.2.xsl");
                settings.put("styleSheetsDefaulName", "fatturapa_v1.2.xsl");
                labelNomeStyleSheets.setText(settings.get("styleSheetsDefaulName", ""));
                labelNomeStyleSheets.setFont(Font.font("Arial", FontWeight.BOLD, 12));
                labelNomeStyleSheets.setTextFill(colAzzurro);
                defaultStyleSheets.close(); 
                outputStyleSheets.close(); 
            }
        }

        myFunctions.Logga("passo 7");

        // An empty stored folder is replaced by the folder given by the setup. The setup default
        // here is the empty string, so the next check can still find nothing to load.
        if (settings.get("directoryDefault", "").isEmpty()) {
            myFunctions.Logga("directoryDefault isEmpty reimposta a " + myFunctions.getSourceFolderFromSetup(""));
         	settings.put("directoryDefault", myFunctions.getSourceFolderFromSetup(""));
        }
            
        // Any non-empty stored path starts Loading right away. VerifyLoading then refuses a root
        // or system folder with a warning.
        if (!settings.get("directoryDefault", "").isEmpty()) {
            directory = new File(settings.get("directoryDefault", ""));
            if (directory!=null) {
                labelNomeDirectory.setText(settings.get("directoryDefault", ""));
                labelNomeDirectory.setFont(Font.font("Arial", FontWeight.BOLD, 12));
                labelNomeDirectory.setTextFill(colAzzurro);
                Loading();
			}
		}
        else
            myFunctions.Logga("directoryDefault ancora isEmpty");
		
		//BANNER BUTTONS       
		hboxHeader.setSpacing(10);
		hboxHeader.setAlignment(Pos.CENTER_LEFT);
                
                HBox hboxBanner = new HBox();
		hboxBanner.setAlignment(Pos.CENTER_LEFT);
		hboxBanner.setSpacing(3);
                
                btnSettings.getStyleClass().add("buttonMenu");
                btnSettings.setCursor(Cursor.HAND);
                // Each click rebuilds the whole settings popover content, so labels such as
                // labelNomeDirectory always show current values.
                btnSettings.setOnAction(new EventHandler<ActionEvent>() {
			@Override
                    public void handle(ActionEvent e) {
						
                        // Hides the about popover first so the two popovers never overlap.
                        if (popOverAbout.isShowing())
                            popOverAbout.hide();
			Label lblTitle = new Label("Impostazioni:\n\n");
			lblTitle.setTextFill(colAzzurro);
			lblTitle.setFont(customFontTitle);
				
			Label lblTitleDir = new Label("Seleziona la directory di lavoro:\n\n");
			lblTitleDir.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
                
                HBox hboxDirectory = new HBox();
			hboxDirectory.setSpacing(10);
                        
                    // Reload button: reads the stored folder again and restarts Loading through
                    // the handler set further down.
                    btnDirectoryRefresh.getStyleClass().add("buttonReset");
					btnDirectoryRefresh.setTooltip(new Tooltip("Aggiorna i dati visualizzati"));
                    btnDirectoryRefresh.setCursor(Cursor.HAND);

                    btnDirectory.getStyleClass().add("buttonSettings");
                    btnDirectory.setCursor(Cursor.HAND);
                    // The folder chooser is disabled when the setup turns settings off. true is
                    // the default used when the setup has no value.
                    btnDirectory.setDisable(!myFunctions.getEnableSettingsFromSetup(true));

                    hboxDirectory.setAlignment(Pos.CENTER_LEFT);
                    labelNomeDirectory.setPrefWidth(250);
                    labelNomeDirectory.setWrapText(true);
                    hboxDirectory.getChildren().addAll(
						btnDirectoryRefresh,
						btnDirectory,
						labelNomeDirectory
                );
				
			//STYLESHEET
			Label lblTitleStyleSheets = new Label("Aggiornamento fogli di stile dal server:\n\n");
			lblTitleStyleSheets.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
                HBox hboxStyleSheets = new HBox();
			hboxStyleSheets.setSpacing(10);
                    btnStyleSheets.getStyleClass().add("buttonSettings");
                    btnStyleSheets.setCursor(Cursor.HAND);
		    btnStyleSheetsDownload.getStyleClass().add("buttonCloud");
            btnStyleSheetsDownload.setCursor(Cursor.HAND);
            btnStyleSheetsDownload.setTooltip(new Tooltip("Aggiorna i fogli di stile dal server"));
                    
                    hboxStyleSheets.setAlignment(Pos.CENTER_LEFT);
			
					// Opens the proxy popover so the stylesheet download can go through a proxy.
					btnStyleSheetsConfig.getStyleClass().add("buttonConfig");
					btnStyleSheetsConfig.setTooltip(new Tooltip("Configurazione connessione Internet"));
					btnStyleSheetsConfig.setCursor(Cursor.HAND);
					btnStyleSheetsConfig.setOnAction(new EventHandler<ActionEvent>() {
						 @Override
						 public void handle(ActionEvent e) {			
								ShowConfigProxy();
						 }
					});
				
			// The download and connection-settings buttons are added only when at least one of the
			// two stylesheet URLs is configured. Otherwise the stylesheet row stays empty.
			if ((myFunctions.getUrlXslAssoSoftware() != null) 
			 || (myFunctions.getUrlXslMinisteriale() != null)) {
					hboxStyleSheets.getChildren().addAll(
						btnStyleSheetsDownload,
						btnStyleSheetsConfig
						);
			}
				
			//TUTORIAL	
			Label lblTutorial = new Label("Visualizza il tutorial");
			lblTutorial.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
                    
			HBox hboxTutorial = new HBox();
			hboxTutorial.setSpacing(10);
			hboxTutorial.setAlignment(Pos.CENTER_RIGHT);
			btnTutorial.getStyleClass().add("buttonTutorial");
			
                    btnTutorial.setCursor(Cursor.HAND);
                    // The settings popover closes first so it does not cover the tutorial
                    // popovers.
                    btnTutorial.setOnAction(evt -> hideSettingsAndShowTutorial(evt));
			
			hboxTutorial.getChildren().addAll(
					lblTutorial,
					btnTutorial
	                    );
			
			//LEGEND	
			Label lblGuide = new Label("Legenda");
			lblGuide.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
                    
			HBox hboxGuide = new HBox();
			hboxGuide.setSpacing(10);
			hboxGuide.setAlignment(Pos.CENTER_RIGHT);
			btnGuide.getStyleClass().add("buttonGuide");
			
                    btnGuide.setCursor(Cursor.HAND);
                    // The legend opens anchored to the invoice list after the settings popover
                    // closes.
                    btnGuide.setOnAction(evt -> hideSettingsAndShowLegends(evt));
			
			hboxGuide.getChildren().addAll(
					lblGuide,
					btnGuide
	                    );
			
			//RESET	
			Label lblReset = new Label("Resetta impostazioni di default");
			lblReset.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
                    
			HBox hboxReset = new HBox();
			hboxReset.setSpacing(10);
			hboxReset.setAlignment(Pos.CENTER_RIGHT);
			btnReset.getStyleClass().add("buttonReset");
			
                    btnReset.setCursor(Cursor.HAND);
                    btnReset.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            Reset(event);
                        }
                    });
			
			hboxReset.getChildren().addAll(
					lblReset,
					btnReset
	                    );
			
			//MESSAGGISTICA
			Label lblContact = new Label("Contattaci");
			lblContact.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
                    
			HBox hboxContact = new HBox();
			hboxContact.setSpacing(10);
			hboxContact.setAlignment(Pos.CENTER_RIGHT);
			btnContact.getStyleClass().add("buttonContact");
			
                    btnContact.setCursor(Cursor.HAND);
                    btnContact.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            try {
                                // Opens the default mail client with a prepared subject. A
                                // malformed URI only shows a 2.5 s warning.
                                DesktopApi.openMail(new URI("mailto:info@supporto.example?subject=Richiesta%20informazioni"));
                            } catch (URISyntaxException e) {
                                myFunctions.notifier("Attenzione", e.getLocalizedMessage(), Alert.AlertType.WARNING, 2500.0);
                            }
                        }
                    });
			
			hboxContact.getChildren().addAll(
					lblContact,
					btnContact
	                    );
			
			//CONDIZIONI
			Label lblCondizioni = new Label("Condizioni d'uso");
			lblCondizioni.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
                    
			HBox hboxCondizioni = new HBox();
			hboxCondizioni.setSpacing(10);
			hboxCondizioni.setAlignment(Pos.CENTER_RIGHT);
			btnCondizioniUso.getStyleClass().add("buttonCondizioni");
			
                    btnCondizioniUso.setCursor(Cursor.HAND);
                    btnCondizioniUso.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // Shows the terms window for the id Versione1, the same id start
                            // compares with the stored one.
                            ShowCondizioniUso("Versione1");
                        }
                    });
			
			hboxCondizioni.getChildren().addAll(
					lblCondizioni,
					btnCondizioniUso
	                    );
			
			//ABOUT	
			Label lblAbout = new Label("Informazioni");
			lblAbout.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
                    
			HBox hboxAbout = new HBox();
			hboxAbout.setSpacing(10);
			hboxAbout.setAlignment(Pos.CENTER_RIGHT);
			btnAbout.getStyleClass().add("buttonAbout");
			
                    btnAbout.setCursor(Cursor.HAND);
                    btnAbout.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // Closes settings first, then opens the about popover anchored to the
                            // settings button.
                            popOverSettings.hide();
                            ShowInfoApp(btnSettings);
                        }
                    });
			
			hboxAbout.getChildren().addAll(
					lblAbout,
					btnAbout
	                    );
			
			//EXIT
			Label lblExit = new Label("Esci");
			lblExit.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
                    
			HBox hboxExit = new HBox();
			hboxExit.setSpacing(10);
			hboxExit.setAlignment(Pos.CENTER_LEFT);
			btnExit.getStyleClass().add("buttonExit");
			
                    btnExit.setCursor(Cursor.HAND);
                    btnExit.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // exit asks for confirmation before clearing temp files and ending the
                            // JVM.
                            exit(event);
                        }
                    });
			
			hboxExit.getChildren().addAll(
					btnExit,
					lblExit
	                    );
			
			VBox vboxSettings = new VBox();
                    vboxSettings.setSpacing(10);
                    // Order of the entries in the settings popover, top to bottom. Each row pairs
                    // a label with its button.
                    vboxSettings.getChildren().addAll(
                            lblTitle,
                            lblTitleDir,
                            hboxDirectory,
							lblTitleStyleSheets,
							hboxStyleSheets,
							hboxTutorial,
							hboxGuide,
							hboxContact,
                            hboxCondizioni,
							hboxAbout,
                            hboxExit ) ;
				
                    HBox hPopOver = new HBox();
                    hPopOver.setSpacing(5);
                    hPopOver.setPadding(new Insets(10, 10, 10, 10));
                    hPopOver.setAlignment(Pos.CENTER_LEFT);
                    // Clearing and re-adding on each click drops the previous content box. The
                    // button fields move into the new rows, because a node can have only one
                    // parent.
                    hPopOver.getChildren().clear();
                    hPopOver.getChildren().addAll(FXCollections.observableArrayList(vboxSettings));
                    popOverSettings.setCornerRadius(5);
                    popOverSettings.setHideOnEscape(true);
                    popOverSettings.setAutoFix(true);
                    popOverSettings.setDetachable(false);
                    // The arrow sits at the left top, pointing at btnSettings, to which the
                    // popover is anchored.
                    popOverSettings.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
                    popOverSettings.setContentNode(hPopOver);
                    popOverSettings.show(btnSettings);
                }
                
                // Helpers of the settings handler. Each hides the settings popover before showing
                // the tutorial or the icon legend.
                private void hideSettingsAndShowTutorial(ActionEvent event) {
                    popOverSettings.hide();
                    ShowTutorial(vboxMain);
                }
                
                private void hideSettingsAndShowLegends(ActionEvent event) {
                    popOverSettings.hide();
                    ShowLegends(listViewFatture);
                }
            });

        /** Banner **/
        ImageView imgBanner = new ImageView(new Image(getClass().getResource("res/loghi/banner.png").toString()));
        imgBanner.setPreserveRatio(true);

        hboxBanner.getChildren().addAll(btnSettings, imgBanner);


        /** Chiudi Tutorial **/
        hboxCloseTutorial.setSpacing(3);
        hboxCloseTutorial.setAlignment(Pos.CENTER_RIGHT);
        // The box is always visible. Whether it sits in the header, not its visibility, decides
        // when the close button can be seen.
        hboxCloseTutorial.setVisible(true);

        closeTutorial.getStyleClass().add("buttonCloseTutorial");
        closeTutorial.setCursor(Cursor.HAND);
        closeTutorial.setTooltip(new Tooltip("Chiudi tutorial..."));
        closeTutorial.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // CloseTutorial runs after the click event has been fully handled.
                Platform.runLater(() -> CloseTutorial());
            }
        });

        hboxCloseTutorial.getChildren().add(closeTutorial);
				
        VBox vboxTab = new VBox();
        HBox hboxHeaderYears = new HBox();
        // Builds the year tabs from whatever listFatture holds now, so the "Tutti gli anni" tab
        // exists at once. onLoadingSucceeded rebuilds them after every load.
        CaricaAnniFatture();
        hboxHeaderYears.getChildren().addAll(
            tabPaneYears
        );

        HBox hboxHeaderMonth = new HBox();
        // The JDK gives Italian month names in lower case, such as "gennaio", and the loop
        // capitalises the first letter.
        String[] months = DateFormatSymbols.getInstance(Locale.ITALY).getMonths();
        Tab tabAllMonth = new Tab();
        tabAllMonth.setClosable(false);
        // Tab ids carry the month value read by AggiornaFiltroSuFatture: "0" for all months, then
        // i + 1. Index 0 ("gennaio") gets id "1" and label "Gennaio", and index 11 gets id "12".
        tabAllMonth.setId("0");
        Label labelAllMonth = new Label("Tutti i mesi");
        labelAllMonth.setFont(customFontTitle);
        tabAllMonth.setGraphic(labelAllMonth);
        tabPaneMonths.getStyleClass().add("tab-pane-month");
        tabPaneMonths.getTabs().add(tabAllMonth);
        // l'ultimo elemento restituito da getMonths() e' vuoto
        for (int i = 0; i < months.length - 1; i++) {
            Tab tabMonth = new Tab();
            tabMonth.setClosable(false);
            tabMonth.setId(String.valueOf(i+1));
            Label labelMonth = new Label(Character.toUpperCase(months[i].charAt(0)) + months[i].substring(1));
            labelMonth.setFont(customFontTitle);
            tabMonth.setGraphic(labelMonth);
            tabPaneMonths.getTabs().add(tabMonth);
        }

        hboxHeaderMonth.getChildren().addAll(
                tabPaneMonths
        );

        vboxTab.getChildren().addAll(
                hboxHeaderYears,
                hboxHeaderMonth
        );

        hboxHeader.getChildren().addAll(
                hboxBanner,
                vboxTab
        );

        // Watches every load of the preview engine, including loadContent calls for the help page.
        engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {

                switch (newState) {
                    case SUCCEEDED:
                        String html = (String)engine.executeScript("document.documentElement.outerHTML");
                        if (html.contains("Seleziona il documento per visualizzarlo qui!")) {
                            break;
                        }
                        break;
                    // A cancelled or failed load shows its exception, if any, for 2 s. It then
                    // falls back to the built-in help page that asks the user to pick a document.
                    case CANCELLED:
                    case FAILED:
                        if (engine.getLoadWorker().getException() != null) {
                            myFunctions.notifier("Attenzione", engine.getLoadWorker().getException().getLocalizedMessage(), Alert.AlertType.WARNING, 2000.0);
                        }
						//Mostro messaggio di aiuto
						String strDefaultMsg = "<!DOCTYPE html><html><body>"
								+ "<br><div style='width:200px; margin:auto; align:center'>"
								+ "<p style='text-align:center;font-family:arial;font-size:14px'>"
								+ "Seleziona il documento per visualizzarlo qui!"
								+ "</p>"
								+ "<img style='margin:0px auto;display:block' src='" + getClass().getResource("res/loghi/logoPreview.png").toString() + "' alt='' height='54' width='54'>"
                              + "</div>"
                              + "</body>"
                              + "</html>";
                        // Loading the help page starts a new load, which this same listener
                        // observes.
                        engine.loadContent(strDefaultMsg);
                        break;
                }
            }
        });

        btnDirectoryRefresh.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
            public void handle(ActionEvent t) {
                        
        		// Calls deleteAllTmp on the temp folder, then reloads the folder stored in
        		// preferences, not the in-memory field. Invoices are transformed again on their
        		// next display.
        		myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));

        		directory = new File(settings.get("directoryDefault", ""));
            	Loading();
            }
        });
    

		btnDirectory.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
            public void handle(ActionEvent t) {
				// The temp folder is cleared before the dialog opens. directory receives the
				// dialog result even on cancel, in which case it becomes null and nothing loads.
				myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));

            	final DirectoryChooser fileChooser = new DirectoryChooser();
                fileChooser.setTitle("Seleziona la directory di lavoro...");
				
                directory = fileChooser.showDialog(stage);
                if (directory!=null) {
                    // A chosen folder that no longer exists stops the handler here with a warning,
                    // before any loading.
                    if (!directory.exists()) {
                        myFunctions.notifier("Attenzione", "Directory di lavoro inesistente, impossibile continuare!", Alert.AlertType.WARNING, 2500.0);
                        return;
                    }
                    Loading();
                }
            }
        });
                
		btnStyleSheetsDownload.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
            public void handle(ActionEvent t) {
                // A new local Functions shadows the field, so the downloads and checks in this
                // handler use their own helper instance.
                Functions myFunctions = new Functions();
                // Both stylesheets go through the same steps: download into the temp folder, unzip
                // if the name contains ".zip", then compare with the working copy. A failure on
                // the first does not stop the second.
                if (myFunctions.downloadFile(myFunctions.getUrlXslAssoSoftware(), myFunctions.getPathTmp())) {
                    try {
                        String strNomeFileAssoSoftware = FilenameUtils.getName(myFunctions.getUrlXslAssoSoftware());

                        if (strNomeFileAssoSoftware.contains(".zip")) {

                            // Extracts the archive into the temp folder next to the downloaded
                            // file.
                            ZipFile zipFile = new ZipFile(myFunctions.getPathTmp() + "/" + strNomeFileAssoSoftware); 
                            zipFile.extractAll(myFunctions.getPathTmp());
                            // replaceAll takes a regex, so ".zip" matches any character followed
                            // by "zip". A download named "sheet.zip" becomes "sheet.xsl", the XSL
                            // expected from the archive.
                            strNomeFileAssoSoftware = strNomeFileAssoSoftware.replaceAll(".zip", ".xsl");

                        }

                        // The result code picks the message. Above 0 the sheet was updated and
                        // cached HTML is removed. Below 0 it could not be processed. 0 means it
                        // was already current.
                        int nEsitoAggiornamento = myFunctions.VerificaAggiornamentoFoglioDiStile(myFunctions.getPathTmp(), strNomeFileAssoSoftware, myFunctions.getXslAssoSoftwareWork());

                        if (nEsitoAggiornamento > 0) {
                            myFunctions.notifier("Operazione eseguita", "Il foglio di stile AssoSoftware è stato aggiornato dal server.", Alert.AlertType.INFORMATION, 2500.0);
                            // Pulisco la pathTmp
                            myFunctions.deleteHtmlTmp(new File(myFunctions.getPathTmp()));
                        } else if (nEsitoAggiornamento < 0) {
                            myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile AssoSoftware dal server.", Alert.AlertType.WARNING, 2500.0);
                        } else {
                            myFunctions.notifier("Operazione eseguita", "Il foglio di stile AssoSoftware è già aggiornato.", Alert.AlertType.INFORMATION, 2500.0);
                        }

                    } catch (Exception e) {
                        myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile AssoSoftware dal server.", Alert.AlertType.WARNING, 2500.0);
                    }

                } else {
                    myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile scaricare il foglio di stile AssoSoftware dal server.", Alert.AlertType.WARNING, 2500.0);
                }
                        
                if (myFunctions.downloadFile(myFunctions.getUrlXslMinisteriale(), myFunctions.getPathTmp())) {
                    try {
                        String strNomeFileMinisteriale = FilenameUtils.getName(myFunctions.getUrlXslMinisteriale());

                        if (strNomeFileMinisteriale.contains(".zip")) {

                            ZipFile zipFile = new ZipFile(myFunctions.getPathTmp() + "/" + strNomeFileMinisteriale); 
                            zipFile.extractAll(myFunctions.getPathTmp());
                            strNomeFileMinisteriale = strNomeFileMinisteriale.replaceAll(".zip", ".xsl");

                        }

                        int nEsitoAggiornamento = myFunctions.VerificaAggiornamentoFoglioDiStile(myFunctions.getPathTmp(), strNomeFileMinisteriale, myFunctions.getXslMinisterialeWork());

                        if (nEsitoAggiornamento > 0) {
                            myFunctions.notifier("Operazione eseguita", "Il foglio di stile ministeriale è stato aggiornato dal server.", Alert.AlertType.INFORMATION, 2500.0);
                            // Pulisco la pathTmp
                            myFunctions.deleteHtmlTmp(new File(myFunctions.getPathTmp()));
                        } else if (nEsitoAggiornamento < 0) {
                            myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile ministeriale dal server.", Alert.AlertType.WARNING, 2500.0);
                        } else {
                            myFunctions.notifier("Operazione eseguita", "Il foglio di stile ministeriale è già aggiornato.", Alert.AlertType.INFORMATION, 2500.0);
                        }

                    } catch (Exception e) {
                        myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile ministeriale dal server.", Alert.AlertType.WARNING, 2500.0);
                    }

                } else {
                    myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile scaricare il foglio di stile ministeriale dal server.", Alert.AlertType.WARNING, 2500.0);
                }

                // Re-renders the selected invoice so the preview reflects any sheet just updated.
                RicaricaFatturaCorrente();

			}
		});
        
		btnStyleSheets.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
            public void handle(ActionEvent t) {
                final FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Seleziona il foglio di stile...");
				
				//file filter by xsl
				fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XSL files (*.xsl)", "*.xsl"));
				
                // showOpenDialog returns null on cancel, which leaves the stored stylesheet
                // unchanged.
                styleSheets = fileChooser.showOpenDialog(stage);
                if (styleSheets!=null) {
                    if (!styleSheets.exists()) {
                        myFunctions.notifier("Attenzione", "Foglio di stile non corretto, impossibile continuare!", Alert.AlertType.WARNING, 2500.0);
                        return;
                    }
                    // The choice is stored as the default path and name and applied at once
                    // through setStyleSheetsFatt. The current preview keeps its old rendering
                    // until the next selection.
                    settings.put("styleSheetsDefaulPath", styleSheets.getAbsolutePath());
                    settings.put("styleSheetsDefaulName", styleSheets.getName());
                    labelNomeStyleSheets.setText(styleSheets.getName());
                    labelNomeStyleSheets.setFont(Font.font("Arial", FontWeight.BOLD, 12));
                    labelNomeStyleSheets.setTextFill(colAzzurro);

		    		myFunctions.setStyleSheetsFatt(styleSheets.getAbsolutePath());
					
                }
                
			}
		});
				
				
        /* **************************************************************************** */
        /** Crea il nodo principale con il contatto grafico **/		
        /* **************************************************************************** */
				
        StackPane stackPaneContatti = new StackPane();
        // Fixed 280 px column holding the supplier list above the customer list.
        stackPaneContatti.setMinWidth(280);
        stackPaneContatti.setMaxWidth(280);
        stackPaneContatti.setPadding(new Insets(5, 0, 5, 0));
				
        VBox vboxContatti = new VBox();
        vboxContatti.setAlignment(Pos.TOP_LEFT);
        vboxContatti.getStyleClass().add("vbox-list");
				
        VBox vboxCedentePrestatore = new VBox();
        vboxCedentePrestatore.setSpacing(5);
        vboxCedentePrestatore.setAlignment(Pos.TOP_LEFT);
        vboxCedentePrestatore.getStyleClass().add("vbox-list");

        listViewCedentePrestatore.getStyleClass().add("list-view-cedente-prestatore-cessionario-committente");
		
        VBox vboxCessionarioCommittente = new VBox();
        vboxCessionarioCommittente.setSpacing(5);
        vboxCessionarioCommittente.setAlignment(Pos.TOP_LEFT);
        vboxCessionarioCommittente.getStyleClass().add("vbox-list");

        listViewCessionarioCommittente.getStyleClass().add("list-view-cedente-prestatore-cessionario-committente");

        HBox hboxFilterCedentePrestatore = new HBox();
        hboxFilterCedentePrestatore.setSpacing(10);
        hboxFilterCedentePrestatore.setAlignment(Pos.CENTER_LEFT);
        hboxFilterCedentePrestatore.setPadding(new Insets(15, 5, 0, 5));
        textFilterCedentePrestatore.getStyleClass().add("text-field-filter");
        textFilterCedentePrestatore.setPromptText("Cerca Cedente Prestatore...");
        Button buttonCancelFilterCedentePrestatore = new Button();
        ImageView imgCancelFilterCedentePrestatore = new ImageView(new Image(getClass().getResource("res/cancel.png").toString()));
        buttonCancelFilterCedentePrestatore.setGraphic(imgCancelFilterCedentePrestatore);
        buttonCancelFilterCedentePrestatore.setStyle("-fx-background-color: transparent; -fx-min-width: 16px; -fx-min-height: 16px; -fx-max-width: 16px; -fx-max-height: 16px;");
        // Each clear button starts disabled and is enabled by its search listener whenever text is
        // present.
        buttonCancelFilterCedentePrestatore.setDisable(true);
        buttonCancelFilterCedentePrestatore.setCursor(Cursor.HAND);
        buttonCancelFilterCedentePrestatore.setTooltip(new Tooltip("Cancella contenuto..."));
        buttonCancelFilterCedentePrestatore.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                textFilterCedentePrestatore.clear();
            }
        });
        hboxFilterCedentePrestatore.getChildren().addAll(new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterCedentePrestatore, buttonCancelFilterCedentePrestatore);
        // Runs on every keystroke. It returns until BuildListView has created
        // listFilterCedentePrestatore after the first load.
        textFilterCedentePrestatore.textProperty().addListener(
            (obs -> {
                if (listFilterCedentePrestatore == null) {
                    return;
                }
                // Both the typed text and the names are upper-cased, so the match ignores case:
                // "pha" becomes "PHA" and keeps "Alpha Beta". An empty field restores the
                // always-true predicate.
                String filter = textFilterCedentePrestatore.getText().toUpperCase();
                if (filter == null || filter.length() == 0) {
                    listFilterCedentePrestatore.setPredicate(s -> true);
                    buttonCancelFilterCedentePrestatore.setDisable(true);
                } else {
                    listFilterCedentePrestatore.setPredicate(i -> i.getCedentePrestatore().toUpperCase().contains(filter));
                    buttonCancelFilterCedentePrestatore.setDisable(false);
                }
                // Selecting the first visible row also fires the selection listener, which
                // refilters the invoice list for that supplier.
                if (listFilterCedentePrestatore.size() > 0) {
                    listViewCedentePrestatore.getSelectionModel().select(0);
                }
            })
        );
        
        HBox hboxFilterCessionarioCommitente = new HBox();

        hboxFilterCessionarioCommitente.setSpacing(10);
        hboxFilterCessionarioCommitente.setAlignment(Pos.CENTER_LEFT);
        hboxFilterCessionarioCommitente.setPadding(new Insets(15, 5, 0, 5));
        textFilterCessionarioCommittente.getStyleClass().add("text-field-filter");
        textFilterCessionarioCommittente.setPromptText("Cerca Cessionario Committente...");
        Button buttonCancelFilterCessionarioCommittente = new Button();
        ImageView imgCancelFilterCessionarioCommittente = new ImageView(new Image(getClass().getResource("res/cancel.png").toString()));
        buttonCancelFilterCessionarioCommittente.setGraphic(imgCancelFilterCessionarioCommittente);
        buttonCancelFilterCessionarioCommittente.setStyle("-fx-background-color: transparent; -fx-min-width: 16px; -fx-min-height: 16px; -fx-max-width: 16px; -fx-max-height: 16px;");
        buttonCancelFilterCessionarioCommittente.setDisable(true);
        buttonCancelFilterCessionarioCommittente.setCursor(Cursor.HAND);
        buttonCancelFilterCessionarioCommittente.setTooltip(new Tooltip("Cancella contenuto..."));
        buttonCancelFilterCessionarioCommittente.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                textFilterCessionarioCommittente.clear();
            }
        });
        hboxFilterCessionarioCommitente.getChildren().addAll(new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterCessionarioCommittente, buttonCancelFilterCessionarioCommittente);
        textFilterCessionarioCommittente.textProperty().addListener(
            (obs -> {
                // Same pattern as the supplier search, matching on the customer name and selecting
                // the first remaining row.
                if (listFilterCessionarioCommittente == null) {
                    return;
                }
                String filter = textFilterCessionarioCommittente.getText().toUpperCase();
                if (filter == null || filter.length() == 0) {
                    listFilterCessionarioCommittente.setPredicate(s -> true);
                    buttonCancelFilterCessionarioCommittente.setDisable(true);
                } else {
                    listFilterCessionarioCommittente.setPredicate(i -> i.getCessionarioCommittente().toUpperCase().contains(filter));
                    buttonCancelFilterCessionarioCommittente.setDisable(false);
                }
                if (listFilterCessionarioCommittente.size() > 0) {
                    listViewCessionarioCommittente.getSelectionModel().select(0);
                }
            })
        );
        
        vboxCedentePrestatore.getChildren().addAll(hboxFilterCedentePrestatore, listViewCedentePrestatore);
        // The lists take all spare height inside their boxes.
        VBox.setVgrow(listViewCedentePrestatore, Priority.ALWAYS);

        vboxCessionarioCommittente.getChildren().addAll(hboxFilterCessionarioCommitente, listViewCessionarioCommittente);
        VBox.setVgrow(listViewCessionarioCommittente, Priority.ALWAYS);


        vboxContatti.getChildren().addAll(vboxCedentePrestatore, vboxCessionarioCommittente);
        VBox.setVgrow(vboxContatti, Priority.ALWAYS);
        StackPane.setAlignment(vboxContatti, Pos.TOP_CENTER);

        stackPaneContatti.getChildren().addAll(vboxContatti);

        StackPane stackPaneFatture = new StackPane();
        stackPaneFatture.setMinWidth(290);
        stackPaneFatture.setPrefWidth(360);
        stackPaneFatture.setPadding(new Insets(5, 0, 5, 0));

        VBox vboxFatture = new VBox();
        vboxFatture.setSpacing(10);
        vboxFatture.setAlignment(Pos.TOP_LEFT);
        vboxFatture.getStyleClass().add("vbox-list");

        listViewFatture.getStyleClass().add("list-view-fatture");

        comboBoxContrassegnate=new ComboBox();
        // These values are compared literally in AggiornaFiltroSuFatture. Renaming one here needs
        // the same change there.
        comboBoxContrassegnate.getItems().addAll("Tutte", "Solo contrassegnate", "Solo non contrassegnate");
        comboBoxContrassegnate.setValue("Tutte");
        comboBoxContrassegnate.setMinWidth(120);
        comboBoxContrassegnate.getStyleClass().add("combo-box-print");
        comboBoxContrassegnate.valueProperty().addListener(new ChangeListener<String>() {
            @Override 
            public void changed(ObservableValue ov, String t, String t1) {                
                
                // Any change of the marked-state choice refilters the invoices.
                AggiornaFiltroSuFatture();
            }    
        });
        
        HBox hboxFilterFatture = new HBox();
        hboxFilterFatture.setSpacing(10);
        hboxFilterFatture.setAlignment(Pos.CENTER_LEFT);
        hboxFilterFatture.setPadding(new Insets(15, 5, 0, 5));
        textFilterFatture.getStyleClass().add("text-field-filter");
        textFilterFatture.setPromptText("Cerca...");
        Button buttonCancelFilterFatture = new Button();
        ImageView imgCancelFilterFatture = new ImageView(new Image(getClass().getResource("res/cancel.png").toString()));
        buttonCancelFilterFatture.setGraphic(imgCancelFilterFatture);
        buttonCancelFilterFatture.setStyle("-fx-background-color: transparent; -fx-min-width: 16px; -fx-min-height: 16px; -fx-max-width: 16px; -fx-max-height: 16px;");
        buttonCancelFilterFatture.setDisable(true);
        buttonCancelFilterFatture.setCursor(Cursor.HAND);
        buttonCancelFilterFatture.setTooltip(new Tooltip("Cancella contenuto..."));
        // Clearing the text fires the text listener, which refilters. The explicit call that
        // follows refilters once more.
        buttonCancelFilterFatture.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                textFilterFatture.clear();
                AggiornaFiltroSuFatture();
            }
        });

        // The badge wraps a spacer icon so only its number shows. AggiornaFiltroSuFatture writes
        // the count.
        ImageView iconCessionarioCommitente = new ImageView(new Image(getClass().getResource("/res/spacer.png").toString()));
        _badgeNumFatture.setControl(iconCessionarioCommitente);
        _badgeNumFatture.getStyleClass().add("icons-badge-all-large");
        _badgeNumFatture.setText("0");
        _badgeNumFatture.setPadding(new Insets(1, 0, 1, 0));

        btnPrint.getStyleClass().add("buttonCustom");
        btnPrint.setCursor(Cursor.HAND);
        btnPrint.setTooltip(new Tooltip("Stampa fatture (Multiselezione)..."));
        btnPrint.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                List<String> files = new ArrayList<>();

                // Transforms each selected invoice to HTML off the FX thread and collects the
                // returned file names for the print popover.
                final Task task = new Task() {
                    @Override
                    protected Object call() throws Exception {
                        // Cursore di attesa durante la generazione dei file da stampare
                        Platform.runLater(() -> sceneMain.setCursor(Cursor.WAIT));

                        ObservableList<Invoice> listFatture = listViewFatture.getSelectionModel().getSelectedItems();

                        // Files are generated only for a multi-selection, the same condition under
                        // which onInvoiceSelected enables this button.
                        if (listFatture.toArray().length > 1) {
                            for (int i = 0; i < listFatture.toArray().length; i++) {
                                // One transform per selected invoice, each named after its source
                                // file on disk.
                                String returnFilename = myFunctions.applyStyleSheetsXml(new File(listFatture.get(i).getPathXML()), listFatture.get(i).getNomeFileSorgenteSuDisco());
                                files.add(returnFilename);
                            }
                            Platform.runLater(() -> sceneMain.setCursor(Cursor.DEFAULT));
                            return null;
                        }
                        return null;
                    }
                };

                Thread th = new Thread(task);
                // A daemon thread, so a pending transform does not keep the JVM alive at exit.
                th.setDaemon(true);
                th.start();

                // Handlers set after start still fire. The task reports its state to the FX thread
                // through runLater, which cannot run before this handler returns.
                task.setOnSucceeded(evt -> onPrintTaskSucceeded(files, (WorkerStateEvent) evt));
                // A failed transform only restores the cursor, and no popover opens.
                task.setOnFailed(evt -> sceneMain.setCursor(Cursor.DEFAULT));
            }
            
            // Restores the cursor and opens the print popover anchored to btnPrint with the
            // generated files.
            private void onPrintTaskSucceeded(List<String> files, WorkerStateEvent e) {
                sceneMain.setCursor(Cursor.DEFAULT);
                PrintDocument(btnPrint, files);
            }
        });

        hboxFilterFatture.getChildren().addAll(new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), comboBoxContrassegnate, textFilterFatture, buttonCancelFilterFatture, _badgeNumFatture, btnPrint);
        // Refilters on each keystroke and enables the clear button only while the field holds
        // text.
        textFilterFatture.textProperty().addListener(
            (obs -> {
                AggiornaFiltroSuFatture();
                String filter = textFilterFatture.getText().toUpperCase();
                buttonCancelFilterFatture.setDisable(filter == null || filter.length() == 0);
            })
        );

        vboxFatture.getChildren().addAll(hboxFilterFatture, listViewFatture);
        VBox.setVgrow(listViewFatture, Priority.ALWAYS);
        StackPane.setAlignment(vboxFatture, Pos.TOP_CENTER);
        
        stackPaneFatture.getChildren().add(vboxFatture);

        StackPane stackPanePreview = new StackPane();
        stackPanePreview.setPadding(new Insets(5, 0, 5, 0));
        stackPanePreview.setMinWidth(400);

        HBox hboxContatto = new HBox();
        hboxContatto.getStyleClass().add("hbox-contatto");
        hboxContatto.setSpacing(10);
        hboxContatto.setAlignment(Pos.CENTER_LEFT);
        hboxContatto.setPadding(new Insets(0, 10, 0, 10));
        
        HBox hboxComandi = new HBox();
        hboxComandi.setSpacing(10);
        hboxComandi.setAlignment(Pos.CENTER_RIGHT);
        hboxComandi.setPadding(new Insets(0, 5, 0, 5));

        btnExportFile.getStyleClass().add("buttonCustom");
        btnExportFile.setCursor(Cursor.HAND);
        // Single-invoice actions. Each shows a warning when no invoice is selected.
        btnExportFile.setOnAction(evt -> exportInvoiceHtml(evt));
        btnExportFile.setTooltip(new Tooltip("Esporta singola fattura..."));

        btnPrintFile.getStyleClass().add("buttonCustom");
        btnPrintFile.setCursor(Cursor.HAND);
        btnPrintFile.setOnAction(evt -> printInvoice(evt));
        btnPrintFile.setTooltip(new Tooltip("Stampa singola fattura..."));

        btnVerifySign.getStyleClass().add("buttonCustom");
        btnVerifySign.setCursor(Cursor.HAND);
        btnVerifySign.setOnAction(evt -> verifyInvoiceSign(evt));
        btnVerifySign.setTooltip(new Tooltip("Dati di firma"));

        hboxComandi.getChildren().addAll(btnExportFile, btnPrintFile, btnVerifySign);

        VBox vboxRagSoc = new VBox();
        vboxRagSoc.setSpacing(5);
        vboxRagSoc.setAlignment(Pos.CENTER);
        
        HBox hboxTitleCedentePrestatore = new HBox();
        hboxTitleCedentePrestatore.setSpacing(10);
        hboxTitleCedentePrestatore.setAlignment(Pos.CENTER);
        hboxTitleCedentePrestatore.setPadding(new Insets(0, 5, 0, 5));
        
        ImageView imageTitleCedentePrestatore = new ImageView(new Image(getClass().getResource("res/titleCedentePrestatore.png").toString()));
        hboxTitleCedentePrestatore.getChildren().addAll(imageTitleCedentePrestatore, lblTitleCedentePrestatore);
        lblNomeFileSuDisco.setTextFill(colAzzurroScuro);
		
        
        vboxRagSoc.getChildren().addAll(hboxTitleCedentePrestatore);

        // A stored view name that is not one of the three choices falls back to Completa.
        comboBoxStileFattura=new ComboBox();
        comboBoxStileFattura.getItems().addAll("Completa","Semplificata","Ministeriale");
        comboBoxStileFattura.setMinWidth(130);
        comboBoxStileFattura.getStyleClass().add("combo-box-print");
        if (comboBoxStileFattura.getItems().contains(myFunctions.getVisualizzazioneInUso())) {
            comboBoxStileFattura.setValue(myFunctions.getVisualizzazioneInUso()); 
        }
        else {  
            comboBoxStileFattura.setValue("Completa"); 
        }
        comboBoxStileFattura.valueProperty().addListener(new ChangeListener<String>() {
            @Override 
            public void changed(ObservableValue ov, String t, String t1) {
                // The view name is stored first. Ministeriale then activates the ministerial
                // working XSL, while Completa and Semplificata both activate the other working
                // XSL. The temp-folder path is applied and saved as default.
                myFunctions.setVisualizzazioneInUso(t1);
                if (t1.equalsIgnoreCase("ministeriale")) {
                    myFunctions.setXslInUso(myFunctions.getXslMinisterialeWork());
                    myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp()+myFunctions.getXslInUso());
                    settings.put("styleSheetsDefaulPath", myFunctions.getPathTmp()+myFunctions.getXslInUso());
                    settings.put("styleSheetsDefaulName", myFunctions.getXslInUso());
                }
                else {
                    myFunctions.setXslInUso(myFunctions.getXslAssoSoftwareWork());
                    myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp()+myFunctions.getXslInUso());
                    settings.put("styleSheetsDefaulPath", myFunctions.getPathTmp()+myFunctions.getXslInUso());
                    settings.put("styleSheetsDefaulName", myFunctions.getXslInUso());
                }
                // Calls deleteHtmlTmp on the temp folder so the current invoice is transformed
                // again with the new sheet.
                myFunctions.deleteHtmlTmp(new File(myFunctions.getPathTmp()));
                RicaricaFatturaCorrente();
            }    
        });
        
        // Preview header row: view selector on the left, supplier title in the middle, action
        // buttons on the right.
        hboxContatto.getChildren().addAll(comboBoxStileFattura, vboxRagSoc, hboxComandi);
        
        //Mostro messaggio di aiuto
        String strDefaultMsg = "<!DOCTYPE html><html><body>"
                + "<br><div style='width:200px; margin:auto; align:center'>"
                + "<p style='text-align:center;font-family:arial;font-size:14px'>"
                + "Seleziona il documento per visualizzarlo qui!"
                + "</p>"
                + "<img style='margin:0px auto;display:block' src='" + getClass().getResource("res/loghi/logoPreview.png").toString() + "' alt='' height='54' width='54'>"
                + "</div>"
                + "</body>"
                + "</html>";
        // Initial preview content until an invoice is selected.
        engine.loadContent(strDefaultMsg);
		
        Label labelZoomPercentage = new Label("Zoom: 100%");
        labelZoomPercentage.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
        // ZoomingPane wraps the shared WebView and writes the zoom percentage into the label.
        ZoomingPane zoomingPane = new ZoomingPane(webView, labelZoomPercentage);
        
        /*
         * Web Slider
         */
        HBox hboxUtilitySlider = new HBox();
        hboxUtilitySlider.setSpacing(4);
        hboxUtilitySlider.setAlignment(Pos.CENTER);
        
        ImageView imageZoom = new ImageView(new Image(getClass().getResource("res/zoom.png").toString()));
        // A 16x20 viewport starting 3 px above the image, which leaves 3 px of empty space above
        // the icon.
        imageZoom.setViewport(new Rectangle2D(0, -3, 16, 20));
        slider.setTooltip(new Tooltip("Zoom In / Zoom Out"));
        slider.setCursor(Cursor.HAND);
        // Zoom follows the slider from 0.5 to 1.5. The actual-size button sets it back to 1.
        zoomingPane.zoomFactorProperty().bind(slider.valueProperty());

        Button btnZoomActualSize = new Button("", new ImageView(new Image(getClass().getResource("res/actualSize.png").toString())));
        btnZoomActualSize.getStyleClass().add("buttonCustom");
        btnZoomActualSize.setCursor(Cursor.HAND);
        btnZoomActualSize.setOnAction(evt -> resetSliderValue(evt));
        btnZoomActualSize.setTooltip(new Tooltip("Dimensioni originali..."));

        hboxUtilitySlider.getChildren().addAll(imageZoom, slider, btnZoomActualSize);
        
        // Preview column: header row, the zoomable page, the slider row and the percentage label.
        // Only the page grows vertically.
        vboxPreview.setPrefWidth(500);
        vboxPreview.setPrefHeight(600);
        vboxPreview.setAlignment(Pos.CENTER);
        vboxPreview.getStyleClass().add("vbox-list");
        vboxPreview.setPadding(new Insets(15, 0, 10, 0));

        vboxPreview.getChildren().addAll(hboxContatto, zoomingPane, hboxUtilitySlider, labelZoomPercentage);
        VBox.setVgrow(zoomingPane, Priority.ALWAYS);
        StackPane.setAlignment(vboxFatture, Pos.TOP_CENTER);

        stackPanePreview.getChildren().add(vboxPreview);

        HBox hboxFilterFeed = new HBox();
        hboxFilterFeed.setSpacing(10);
        hboxFilterFeed.setAlignment(Pos.CENTER_LEFT);
        hboxFilterFeed.setPadding(new Insets(0, 5, 0, 5));
        textFilterFeed.getStyleClass().add("text-field-filter");
        textFilterFeed.setPromptText("Cerca...");
        Button buttonCancelFilterFeed = new Button();
        ImageView imgCancelFilterFeed = new ImageView(new Image(getClass().getResource("res/cancel.png").toString()));
        buttonCancelFilterFeed.setGraphic(imgCancelFilterFeed);
        buttonCancelFilterFeed.setStyle("-fx-background-color: transparent; -fx-min-width: 16px; -fx-min-height: 16px; -fx-max-width: 16px; -fx-max-height: 16px;");
        buttonCancelFilterFeed.setDisable(true);
        buttonCancelFilterFeed.setCursor(Cursor.HAND);
        buttonCancelFilterFeed.setTooltip(new Tooltip("Cancella contenuto..."));
        buttonCancelFilterFeed.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                textFilterFeed.clear();
            }
        });

        Button buttonRefreshFeed = new Button();
        ImageView imgRefreshFilterFeed = new ImageView(new Image(getClass().getResource("res/refresh.png").toString()));
        buttonRefreshFeed.setGraphic(imgRefreshFilterFeed);
        buttonRefreshFeed.getStyleClass().add("buttonCustom");
        buttonRefreshFeed.setTooltip(new Tooltip("Ricarica..."));
        buttonRefreshFeed.setCursor(Cursor.HAND);
        buttonRefreshFeed.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Reloads the feed in the background, showing the loading animation meanwhile.
                LoadFeed();
            }
        });

        hboxFilterFeed.getChildren().addAll(new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterFeed, buttonCancelFilterFeed, buttonRefreshFeed);
        textFilterFeed.textProperty().addListener(
            (obs -> {
                // Returns until onFeedLoaded, or the catch in LoadFeed, has created
                // listFilterFeed.
                if (listFilterFeed == null) {
                    return;
                }

                String filter = textFilterFeed.getText().toUpperCase();
                if (filter == null || filter.length() == 0) {
                    listFilterFeed.setPredicate(s -> true);
                    buttonCancelFilterFeed.setDisable(true);
                } else {
                    buttonCancelFilterFeed.setDisable(false);
                    // Matches the title, the publication date as dd/MM/yyyy, or the author. A
                    // filter of "/05/" keeps every item published in May.
                    listFilterFeed.setPredicate(i -> i.getTitle().toUpperCase().contains(filter)
                        || formatDate.format(i.getPubDate()).toUpperCase().contains(filter)
                        || i.getAuthor().toUpperCase().contains(filter));
                }
                // After refiltering, the selection is cleared and the list scrolled to the top
                // before the first match is selected.
                if (listFilterFeed.size() > 0) {
                    listViewFeed.getSelectionModel().clearSelection();
                    listViewFeed.scrollTo(0);
                    listViewFeed.getSelectionModel().select(0);
                }
            })
        );

        /**
         * SplitPane
         */
		
        splitPaneMain.setOrientation(Orientation.HORIZONTAL);
        // The left split holds suppliers and customers beside the invoice list. The global split
        // adds the preview on the right.
        splitPaneMain.getItems().addAll(stackPaneContatti, stackPaneFatture);

        splitPaneGlobal.setOrientation(Orientation.HORIZONTAL);
        splitPaneGlobal.getItems().addAll(splitPaneMain, stackPanePreview);

        vboxMain.setSpacing(5);
        vboxMain.setPadding(new Insets(0, 5, 0, 5));
        vboxMain.getChildren().addAll(hboxHeader, splitPaneGlobal);
        // The split pane takes all vertical space left under the header.
        VBox.setVgrow(splitPaneGlobal, Priority.ALWAYS);
        vboxMain.requestLayout();
        
        // Closing the window goes through the same confirmation as the exit button. Declining
        // consumes the event and keeps the window open.
        stage.setOnCloseRequest(evt -> onWindowClose(evt));

        // #########################################
        // MENU CONTESTUALE 
        // #########################################
        contextMenuApp.setAutoHide(true);

        // Context menu entries: about, tutorial, reset of stored settings and close, with
        // separators between groups.
        MenuItem mnuInfo = new MenuItem("Informazioni");
	contextMenuApp.getItems().add(mnuInfo);
        mnuInfo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ShowInfoApp(btnSettings);
            }
        });
		
	MenuItem mnuTutorial = new MenuItem("Visualizza tutorial");
	contextMenuApp.getItems().add(mnuTutorial);
        mnuTutorial.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ShowTutorial(vboxMain);
            }
        });
		
        SeparatorMenuItem mnuSeparator4 = new SeparatorMenuItem();
        contextMenuApp.getItems().add(mnuSeparator4);

	MenuItem mnuReset = new MenuItem("Resetta impostazioni di default");
	contextMenuApp.getItems().add(mnuReset);
        mnuReset.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Reset(event);
            }
        });
		
        SeparatorMenuItem mnuSeparator6 = new SeparatorMenuItem();
        contextMenuApp.getItems().add(mnuSeparator6);

	MenuItem mnuChiudi = new MenuItem("Chiudi");
	contextMenuApp.getItems().add(mnuChiudi);
        mnuChiudi.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                exit(event);
            }
        });

        listViewCedentePrestatore.addEventHandler(MouseEvent.MOUSE_CLICKED,
            new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent t) {
                    if (t.getButton() == MouseButton.SECONDARY) {
                        // The menu shows only while tabPaneYears is enabled, and DisableControl
                        // turns it off during loading and the tutorial.
                        if (!tabPaneYears.isDisable()) {
                            contextMenuApp.show(listViewCedentePrestatore, t.getScreenX(), t.getScreenY());
                        }
                    }
                }
            }
        );

        listViewCessionarioCommittente.addEventHandler(MouseEvent.MOUSE_CLICKED,
            new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent t) {
                    if (t.getButton() == MouseButton.SECONDARY) {
                        if (!tabPaneYears.isDisable()) {
                            contextMenuApp.show(listViewCessionarioCommittente, t.getScreenX(), t.getScreenY());
                        }
                    }
                }
            }
        );

        listViewFatture.addEventHandler(MouseEvent.MOUSE_CLICKED,
            new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent t) {
                    if (t.getButton() == MouseButton.SECONDARY) {
                        if (!tabPaneYears.isDisable()) {
                            contextMenuApp.show(listViewFatture, t.getScreenX(), t.getScreenY());
                        }
                    }
                }
            }
        );

        splitPaneMain.addEventHandler(MouseEvent.MOUSE_CLICKED,
            new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                if (t.getButton() == MouseButton.SECONDARY) {
                    if (!tabPaneYears.isDisable()) {
                        contextMenuApp.show(splitPaneMain, t.getScreenX(), t.getScreenY());
                    }
                } else {
                    // Any other button hides the menu, so a left click elsewhere closes it.
                    contextMenuApp.hide();
                }
            }
        });

        vboxMain.addEventHandler(MouseEvent.MOUSE_CLICKED,
            new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                if (t.getButton() == MouseButton.SECONDARY) {
                    if (!tabPaneYears.isDisable()) {
                            contextMenuApp.show(vboxMain, t.getScreenX(), t.getScreenY());
                    }
                } else {
                    contextMenuApp.hide();
                }
            }
        });

        contextMenuApp.getStyleClass().add("context-menu-vbox");

        // #########################################
        // FINE MENU CONTESTUALE
        // #########################################

        vboxMain.getStyleClass().add("vboxCustom");
        ((Group) sceneMain.getRoot()).getChildren().addAll(vboxMain);

        // Year and month tab changes refilter invoices through the tab ids.
        tabPaneYears.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab mostRecentlySelectedTab) {
                AggiornaFiltroSuFatture();
            }
        });

        tabPaneMonths.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab mostRecentlySelectedTab) {
                AggiornaFiltroSuFatture();
            }
        });

        // Supplier and customer selections refilter invoices. Their synthetic first rows switch
        // their condition off.
        listViewCedentePrestatore.selectionModelProperty().get().selectedItemProperty().addListener(new ChangeListener<Invoice>() {
            public void changed(ObservableValue<? extends Invoice> observable,Invoice oldValue, Invoice newValue) {
                AggiornaFiltroSuFatture();
            }
        });
		
        listViewCessionarioCommittente.selectionModelProperty().get().selectedItemProperty().addListener(new ChangeListener<Invoice>() {
            public void changed(ObservableValue<? extends Invoice> observable,Invoice oldValue, Invoice newValue) {
                AggiornaFiltroSuFatture();
            }
        });

        /* **************************************************************************** */
        /** Ridimensionamento scena **/		
        /* **************************************************************************** */
        sceneMain.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
                // Keeps equal margins on both sides. With the split pane at x = 5 in a 1200 px
                // scene, its width becomes 1200 - 10 = 1190. The divider position is reset on
                // every resize.
                splitPaneGlobal.setPrefWidth(newSceneWidth.doubleValue() - (splitPaneGlobal.getLayoutX() * 2));
                splitPaneMain.setDividerPositions(0.700f, 0.300f);
					
                textFilterCedentePrestatore.setPrefWidth(newSceneWidth.doubleValue());
                textFilterCessionarioCommittente.setPrefWidth(newSceneWidth.doubleValue());
                textFilterFatture.setPrefWidth(newSceneWidth.doubleValue());
                textFilterFeed.setPrefWidth(newSceneWidth.doubleValue());

                // The close-tutorial box and the supplier title box stretch to the scene width,
                // and their parents clamp the actual size.
                hboxCloseTutorial.setPrefWidth(newSceneWidth.doubleValue());
                vboxRagSoc.setPrefWidth(newSceneWidth.doubleValue());
                vboxMain.setPrefWidth(newSceneWidth.doubleValue());
            }
        });

        sceneMain.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneHeight, Number newSceneHeight) {
                // Height is the scene height minus the space above the split pane.
                splitPaneGlobal.setPrefHeight(newSceneHeight.doubleValue() - (splitPaneGlobal.getLayoutY()));
                splitPaneMain.setDividerPositions(0.700f, 0.300f);
            }
        });


        // The application stylesheet supplies the style classes used throughout, such as
        // buttonMenu, vbox-list and the badge classes.
        sceneMain.getStylesheets().add(getClass().getResource("res/ControlStyle.css").toExternalForm());

        stage.setScene(sceneMain);
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN,
                new EventHandler<WindowEvent>() {
                    // Runs when the stage appears. With no stored tutorial key, the tutorial
                    // starts and "1" is stored, so later starts skip it.
                    @Override
                    public void handle(WindowEvent window) {

                        // Mostro il Tutorial al primo avvio dell'applicazione.  
                        if (settings.get("tutorial", "").isEmpty()) {
                            ShowTutorial(vboxMain);
                            settings.put("tutorial", "1");
                        }
                    }
                }
        );
        stage.sizeToScene();
        // Sized to the scene first, then maximised before being shown.
        stage.setMaximized(true);
	myFunctions.Logga("Prima show ViewMain");
	stage.show();
	myFunctions.Logga("Dopo show ViewMain");
        
        // If the stored accepted-terms id is not Versione1, the modal terms window opens after the
        // main stage is shown. showAndWait keeps start waiting there until it closes.
        if (!myFunctions.getCondizioniUso().equalsIgnoreCase("Versione1")) {
            // Mostro Popup Condizioni d'uso.
            ShowCondizioniUso("Versione1");
        }

        myFunctions.Logga("Fine start ViewMain");
        myFunctions.Logga("--------------------------------------------------------------------------------");
    }


	/**
	 * Applica il predicato filtra-cerca sull'elenco di tutte le fatture in base
	 * al testo di ricerca, allo stato di contrassegno, a cedente/prestatore e
	 * cessionario/committente selezionati nelle liste e all'anno/mese scelti
	 */
	private void AggiornaFiltroSuFatture() {
		// Returns until BuildListView has created listFilterFatture. Otherwise it rebuilds the
		// predicate from the current state of every filter control.
		myFunctions.Logga("Inizio AggiornaFiltroSuFatture");
		if (listFilterFatture == null)
			return;

		// The search text is upper-cased once. Names, number and the formatted date are
		// upper-cased too, while TipoDocumento is compared as stored, so "td01" becomes "TD01" and
		// matches a type stored as TD01.
		String filter = textFilterFatture.getText().toUpperCase();
		Invoice cedentePrestatore = listViewCedentePrestatore.getSelectionModel().getSelectedItem();
		Invoice cessionarioCommittente = listViewCessionarioCommittente.getSelectionModel().getSelectedItem();

		// Tab ids are parsed here: "0" for the all tabs, otherwise the year or the month number.
		selectedYear = 0;
		if (tabPaneYears.getSelectionModel().getSelectedItem() != null)
			selectedYear = Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId());

		selectedMonth = 0;
		if (tabPaneMonths.getSelectionModel().getSelectedItem() != null)
			selectedMonth = Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId());

		// Each call replaces the predicate, combining marked state, text, supplier, customer, year
		// and month with AND. A selected row with Piva "0" is a synthetic all row and passes every
		// invoice. Calendar.MONTH counts from 0, so an invoice dated in March gives 2 + 1 = 3 and
		// matches the month tab with id "3".
		listFilterFatture.setPredicate(i -> {
			// Marked state: Tutte passes every invoice, and the other two keep only marked or only
			// unmarked ones.
			return (comboBoxContrassegnate.getValue().equals("Tutte")
					|| comboBoxContrassegnate.getValue().equals("Solo contrassegnate") && i.getIsContrassegnata()
					|| comboBoxContrassegnate.getValue().equals("Solo non contrassegnate") && !i.getIsContrassegnata())
					&& (i.getCedentePrestatore().toUpperCase().contains(filter)
							|| i.getCessionarioCommittente().toUpperCase().contains(filter)
							|| i.getNumero().toUpperCase().contains(filter)
							|| formatDate.format(i.getDataFattura()).toUpperCase().contains(filter)
							|| i.getTipoDocumento().contains(filter))
					&& (cedentePrestatore == null || cedentePrestatore.getPivaCedentePrestatore().equals("0")
							|| i.getPivaCedentePrestatore().equals(cedentePrestatore.getPivaCedentePrestatore()))
					&& (cessionarioCommittente == null
							|| cessionarioCommittente.getPivaCFCessionarioCommittente().equals("0") || i
									.getPivaCFCessionarioCommittente().equals(cessionarioCommittente.getPivaCFCessionarioCommittente()))
					&& (selectedYear == 0
					|| myFunctions.getCalendarFromDate(i.getDataFattura(), Calendar.YEAR) == selectedYear)
					&& (selectedMonth == 0 || myFunctions.getCalendarFromDate(i.getDataFattura(), Calendar.MONTH)
							+ 1 == selectedMonth);
		});

		// Se l'elenco filtrato delle fatture ha dei record,
		// di default posiziona il focus sulla prima fattura
		if (listFilterFatture.size() > 0)
			listViewFatture.getSelectionModel().select(0);

		// The first invoice that passes was just selected, which renders its preview. The badge
		// then shows how many passed.
		_badgeNumFatture.setText(String.valueOf(listFilterFatture.size()));
	}


	/**
	 * Carica in background le notizie dal feed RSS, mostrando un'animazione di
	 * caricamento nella lista finché il caricamento non è terminato
	 */
	private void LoadFeed() {
		// A loading animation stands in as placeholder until onFeedLoaded replaces it.
		listViewFeed.setPlaceholder(new ImageView(new Image(this.getClass().getResource("res/loadingFeed.gif").toString())));

		Task<Boolean> taskFeed = new Task<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Runs on the task's daemon thread, where the shared listFeed is emptied and
				// refilled.
				listFeed.clear();
				ReadXML readRSSFeed = new ReadXML("http://www.news-portal.example/feed/");
				try {
					List<Feed> feeds = readRSSFeed.readFeed();
					listFeed.addAll(feeds);
				} catch (Exception e) {
					// A read error leaves listFeed empty. call still returns true, so onFeedLoaded
					// runs and rebuilds listFilterFeed anyway.
					listFilterFeed = new FilteredList<Feed>(FXCollections.<Feed>observableList(listFeed),p -> true);
				}
				return true;
			}
		};

		// The success handler runs on the FX thread and installs the loaded items.
		taskFeed.setOnSucceeded(e -> onFeedLoaded(e));

		Thread th = new Thread(taskFeed);
		th.setDaemon(true);
		th.start();
	}


    
    // BUILD LIST VIEW
    private void BuildListView() {

        /*
            Creo una MAP con un grouping sul campo PivaCedentePrestatore
            in modo da ottenere una lista all'interno della quale sono univoche le chiavi dei cedenti prestatori
         */
        Map<String, List<Invoice>> mapListCedentiPrestatori = listFatture.stream()
                .collect(Collectors.groupingBy(Invoice::getPivaCedentePrestatore));

        /*
            Genero una TEMPORARY lista in cui inserirò il primo record della lista che ho ottenuto in precedenza
            Serve per creare la listview dei ceden ti prestatori
         */
        List<Invoice> tmpList = new ArrayList<>(mapListCedentiPrestatori.size());

        /*
            Inserisco un record inesistente al primo posto (0) della lista perchè rappresenterà
            il valore reale di "Tutti i cedenti prestatori"
         */
        if (listFatture.size() > 0) {
            // Synthetic row with Piva "0" standing for all suppliers. Selecting it switches off
            // the supplier condition, and its badge counts every invoice. It is added only when
            // invoices exist, so an empty load leaves the list empty with its placeholder.
            String descrTutti = " • Tutti i Cedenti Prestatori • ";
            // The leading space makes it sort first. compareToIgnoreCase places " " before letters
            // and digits, so this row precedes "Alpha Beta", and select(0) picks it.
            tmpList.add(new Invoice("0", descrTutti, "", "", "", new java.util.Date(),
                    "", "", "", 0, false, false, "", "", new ArrayList<>()));
        }

        /*
            SCORRO LA LISTA APPENA DEFINITA E GENERO TUTTI I CEDENTI PRESTATORI UNIVOCI FINQUI ESISTENTI
         */
        for (Map.Entry<String, List<Invoice>> entry : mapListCedentiPrestatori.entrySet()) {
            // One representative per distinct supplier Piva, the first invoice of its group. A
            // group whose first invoice has an empty supplier name is left out.
            if (!entry.getValue().get(0).getCedentePrestatore().isEmpty()) {
                tmpList.add(entry.getValue().get(0));
            }
        }

        /*
            COMPARATOR
         */
        Comparator<Invoice> comparator_byCedentePrestatore = new Comparator<Invoice>() {
            @Override
            public int compare(Invoice o1, Invoice o2) {
                // Case-insensitive alphabetical order by supplier name.
                return o1.getCedentePrestatore().compareToIgnoreCase(o2.getCedentePrestatore());
            }

        };

        /*
            CARICAMENTO DATI
         */
        listFilterCedentePrestatore = new FilteredList(FXCollections.observableList(tmpList)
                .sorted(comparator_byCedentePrestatore), p -> true);
        // The view shows this sorted, filterable list. Typing in the supplier search only narrows
        // it.
        listViewCedentePrestatore.setItems(listFilterCedentePrestatore);
        listViewCedentePrestatore.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {
                ListCell<Invoice> cell = new ListCell<Invoice>() {
                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            // Each cell update counts that supplier's invoices by filtering the
                            // whole listFatture. The all row keeps the always-true predicate and
                            // counts them all.
                            FilteredList<Invoice> filteredData = new FilteredList(FXCollections.observableList(listFatture), p -> true);
                            if (!item.getPivaCedentePrestatore().equals("0")) {
                                filteredData.setPredicate(s -> s.getPivaCedentePrestatore().equals(item.getPivaCedentePrestatore()));
                            }

                            final HBox hboxCedentePrestatore = new HBox();
                            hboxCedentePrestatore.setSpacing(5);
                            hboxCedentePrestatore.setAlignment(Pos.CENTER_LEFT);

                            HBox hboxIconBadge = new HBox();
                            hboxIconBadge.setSpacing(5);

                            ImageView iconCedentePrestatore = new ImageView(
                                    new Image(getClass().getResource("/res/user.png").toString()));

                            if (item.getPivaCedentePrestatore().equals("0")) {
                                iconCedentePrestatore.setImage(
                                        new Image(getClass().getResource("/res/userAll.png").toString()));
                            }

                            Badge badge = new Badge();
                            badge.setControl(iconCedentePrestatore);
                            if (item.getPivaCedentePrestatore().equals("0")) {
                                // Badge width class by count: under 1000 normal, 1000 to 9999
                                // large, above 9999 extra large. 1500 invoices give
                                // icons-badge-large, or icons-badge-all-large on the all row.
                                if (filteredData.size() < 1000) {
                                    badge.getStyleClass().add("icons-badge-all");
                                } else if (filteredData.size() <= 9999) {
                                    badge.getStyleClass().add("icons-badge-all-large");
                                } else {
                                    badge.getStyleClass().add("icons-badge-all-xlarge");
                                }
                            } else {
                                if (filteredData.size() < 1000) {
                                    badge.getStyleClass().add("icons-badge");
                                } else if (filteredData.size() <= 9999) {
                                    badge.getStyleClass().add("icons-badge-large");
                                } else {
                                    badge.getStyleClass().add("icons-badge-xlarge");
                                }            
                            }
                            badge.setText(String.valueOf(filteredData.size()));
                            // No badge is shown for a count of 0.
                            if (filteredData.size() > 0) {
                                hboxIconBadge.getChildren().add(badge);
                            }

                            Label labelCedentePrestatore = new Label(item.getCedentePrestatore());
                            // The all row gets its own label style, centred text and the group
                            // icon chosen above.
                            if (item.getPivaCedentePrestatore().equals("0")) {
                                labelCedentePrestatore.getStyleClass().add("labelUsers");
                                labelCedentePrestatore.setTextAlignment(TextAlignment.CENTER);
                            }

                            hboxCedentePrestatore.getChildren().addAll(iconCedentePrestatore, hboxIconBadge, labelCedentePrestatore);

                            setGraphic(hboxCedentePrestatore);
                        } else {
                            // Reused cells with no item are cleared.
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });

        /*
            Creo una MAP con un grouping sul campo PivaCFCessionarioCommittente
            in modo da ottenere una lista all'interno della quale sono univoche le chiavi dei cessionari committenti
         */
        Map<String, List<Invoice>> mapListCessionariCommitenti = listFatture.stream()
                .collect(Collectors.groupingBy(Invoice::getPivaCFCessionarioCommittente));

        /*
            Genero una TEMPORARY lista in cui inserirò il primo record della lista che ho ottenuto in precedenza
            Serve per creare la listview dei cessionari committenti
         */
        List<Invoice> tmpListCessionariCommitenti = new ArrayList<>(mapListCessionariCommitenti.size());

        /*
            Inserisco un record inesistente al primo posto (0) della lista perchè rappresenterà
            il valore reale di "Tutti i cessionari committenti"
         */
        if (listFatture.size() > 0) {
            // The same kind of synthetic all row for customers. It is built with "0" as the value
            // that getPivaCFCessionarioCommittente checks, and it sorts first thanks to its
            // leading space.
            tmpListCessionariCommitenti.add(new Invoice("", "", "0", " • Tutti i Cessionari Committenti •" + " ", "", new java.util.Date(),
                    "", "", "", 0, false, false, "", "", new ArrayList<>()));
        }

        /*
            SCORRO LA LISTA APPENA DEFINITA E GENERO TUTTI I CESSIONARI COMMITTENTI UNIVOCI FINQUI ESISTENTI
         */
        for (Map.Entry<String, List<Invoice>> entry : mapListCessionariCommitenti.entrySet()) {
            // One row per distinct customer Piva or CF, taken from the first invoice of each
            // group. Empty names are skipped.
            if (!entry.getValue().get(0).getCessionarioCommittente().isEmpty()) {
                tmpListCessionariCommitenti.add(entry.getValue().get(0));
            }
        }

        /*
            COMPARATOR
         */
        Comparator<Invoice> comparator_byCessionarioCommittente = new Comparator<Invoice>() {
            @Override
            public int compare(Invoice o1, Invoice o2) {
                return o1.getCessionarioCommittente().compareToIgnoreCase(o2.getCessionarioCommittente());
            }

        };

        /*
            CARICAMENTO DATI
         */
        listFilterCessionarioCommittente = new FilteredList(FXCollections.observableList(tmpListCessionariCommitenti)
                .sorted(comparator_byCessionarioCommittente), p -> true);
        listViewCessionarioCommittente.setItems(listFilterCessionarioCommittente);
        listViewCessionarioCommittente.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {
                ListCell<Invoice> cell = new ListCell<Invoice>() {
                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            // Same counting and badge rules as the supplier cells, keyed on the
                            // customer Piva or CF.
                            FilteredList<Invoice> filteredData = new FilteredList(FXCollections.observableList(listFatture), p -> true);
                            if (!item.getPivaCFCessionarioCommittente().equals("0")) {
                                filteredData.setPredicate(s -> s.getPivaCFCessionarioCommittente().equals(item.getPivaCFCessionarioCommittente()));
                            }

                            final HBox hboxCessionarioCommitente = new HBox();
                            hboxCessionarioCommitente.setSpacing(5);
                            hboxCessionarioCommitente.setAlignment(Pos.CENTER_LEFT);

                            HBox hboxIconBadge = new HBox();
                            hboxIconBadge.setSpacing(5);

                            ImageView iconCessionarioCommitente = new ImageView(
                                    new Image(getClass().getResource("/res/user.png").toString()));

                            if (item.getPivaCFCessionarioCommittente().equals("0")) {
                                iconCessionarioCommitente.setImage(
                                        new Image(getClass().getResource("/res/userAll.png").toString()));
                            }

                            Badge badge = new Badge();
                            badge.setControl(iconCessionarioCommitente);
                            if (item.getPivaCFCessionarioCommittente().equals("0")) {
                                if (filteredData.size() < 1000) {
                                    badge.getStyleClass().add("icons-badge-all");
                                } else if (filteredData.size() <= 9999) {
                                    badge.getStyleClass().add("icons-badge-all-large");
                                } else {
                                    badge.getStyleClass().add("icons-badge-all-xlarge");
                                }
                            } else {
                                if (filteredData.size() < 1000) {
                                    badge.getStyleClass().add("icons-badge");
                                } else if (filteredData.size() <= 9999) {
                                    badge.getStyleClass().add("icons-badge-large");
                                } else {
                                    badge.getStyleClass().add("icons-badge-xlarge");
                                }
                            }
                            badge.setText(String.valueOf(filteredData.size()));
                            if (filteredData.size() > 0) {
                                hboxIconBadge.getChildren().add(badge);
                            }

                            Label labelCessionarioCommittente = new Label(item.getCessionarioCommittente());
                            if (item.getPivaCFCessionarioCommittente().equals("0")) {
                                labelCessionarioCommittente.getStyleClass().add("labelUsers");
                                labelCessionarioCommittente.setTextAlignment(TextAlignment.CENTER);
                            }

                            hboxCessionarioCommitente.getChildren().addAll(iconCessionarioCommitente, hboxIconBadge, labelCessionarioCommittente);

                            setGraphic(hboxCessionarioCommitente);
                        } else {
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });

        /*
            COMPARATORE PER ORDINARE la lista delle fatture per DATE
         */
        Comparator<? super Invoice> comparatorInvoice_byData = new Comparator<Invoice>() {
            @Override
            public int compare(Invoice o1, Invoice o2) {
                // Oldest invoice first.
                return o1.getDataFattura().compareTo(o2.getDataFattura());
            }
        };
        // Sorts listFatture in place before wrapping it, so the invoice list shows in date order.
        Collections.sort(listFatture, comparatorInvoice_byData);

        // No predicate yet, so every invoice shows until AggiornaFiltroSuFatture sets one.
        listFilterFatture = new FilteredList(FXCollections.observableList(listFatture));
        listViewFatture.setItems(listFilterFatture);
        listViewFatture.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {
                ListCell<Invoice> cell = new ListCell<Invoice>() {
                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {

                            // Set on each update, so a double-click opens the invoice currently in
                            // this cell through Apri.
                            setOnMouseClicked(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {
                                    if (event.getClickCount() > 1) {
                                        Apri(item.getPathXML());
                                    }
                                }
                            });

                            // Two-row grid per invoice. Row 0 holds checkbox, lot, number, date
                            // and type. Row 1 holds PEC, supplier, customer and attachments.
                            final GridPane gridFattura = new GridPane();
                            gridFattura.setPadding(new Insets(5, 5, 5, 0));

                            final VBox vboxFattura = new VBox();
                            vboxFattura.setSpacing(5);
                            vboxFattura.setAlignment(Pos.CENTER);

                            final HBox hboxFatture = new HBox();
                            hboxFatture.setAlignment(Pos.CENTER);

                            final VBox vboxLotto = new VBox();
                            vboxLotto.setSpacing(5);
                            vboxLotto.setAlignment(Pos.CENTER);

                            final VBox vboxContatto = new VBox();
                            vboxContatto.setSpacing(5);
                            vboxContatto.setAlignment(Pos.CENTER);

                            final HBox hboxCheckbox = new HBox();                   //CHECKBOX CONTRASSEGNO
                            hboxCheckbox.setSpacing(10);
                            hboxCheckbox.setAlignment(Pos.TOP_CENTER);

                            final CheckBox chkContrassegno = new CheckBox();
                            chkContrassegno.setCursor(Cursor.HAND);
                            // The initial state is set before the listener is attached, so filling
                            // the cell does not save the list.
                            chkContrassegno.setSelected(item.getIsContrassegnata());

                            chkContrassegno.selectedProperty().addListener(new ChangeListener<Boolean>() {
                                public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                                    item.setIsContrassegnata(chkContrassegno.isSelected());
                                    // Removing first keeps at most one copy of the hash and makes
                                    // unmarking a plain removal. The whole list is written to disk
                                    // on every toggle.
                                    _listFattureContrassegnate.remove(item.getHashFatturaSuDisco());
                                    if (chkContrassegno.isSelected()) {
                                        _listFattureContrassegnate.add(item.getHashFatturaSuDisco());
                                    }

                                    //SALVO LISTA FATTURE CONTRASSEGNATE
                                    myFunctions.SalvaListaContrassegnateSuDisco(_listFattureContrassegnate);
                                }
                            });
                            hboxCheckbox.getChildren().add(chkContrassegno);
                            GridPane.setMargin(hboxCheckbox, new Insets(-2, 0, 0, 5));
                            gridFattura.add(hboxCheckbox, 0, 0);

                            final HBox hboxLotto = new HBox();  //LOTTO
                            hboxLotto.setSpacing(10);
                            hboxLotto.setAlignment(Pos.CENTER_LEFT);
                            ImageView imgLotto = new ImageView(new Image(getClass().getResource("res/lotto@16.png").toString()));
                            Button button = new Button();
                            button.setGraphic(imgLotto);
                            button.setStyle("-fx-background-color: transparent;");
                            // The tooltip shows the invoice's position in its lot, from
                            // getNumeroLotto.
                            button.setTooltip(new Tooltip("Documento " + String.valueOf(item.getNumeroLotto() + " del lotto di fatture")));
                            // Visible only for files holding more than one invoice body, because
                            // ReadXML sets showLotto when the body count is above 1.
                            button.setVisible(item.getShowLotto());
                            hboxLotto.getChildren().add(button);
                            GridPane.setMargin(hboxLotto, new Insets(0, 0, 5, 5));
                            gridFattura.add(hboxLotto, 1, 0);

                            final HBox hboxNumero = new HBox();  //LABEL NUMERO FATTURA
                            hboxNumero.setSpacing(10);
                            hboxNumero.setAlignment(Pos.CENTER_LEFT);
                            Text tValueNumero = new Text(item.getNumero());
                            tValueNumero.setStyle("-fx-font-family: Arial; -fx-font-size: 9pt");
                            tValueNumero.setWrappingWidth(140);
                            ImageView imgNumero = new ImageView(new Image(getClass().getResource("res/numero@16.png").toString()));
                            if (item.getShowAssosoftware()) {
                                imgNumero = new ImageView(new Image(getClass().getResource("res/numero_assosoftware@16.png").toString()));
                            }
                            hboxNumero.getChildren().addAll(imgNumero, tValueNumero);
                            GridPane.setMargin(hboxNumero, new Insets(0, 0, 5, 5));
                            gridFattura.add(hboxNumero, 2, 0);

                            final HBox hboxData = new HBox();          //DATA FATTURA
                            hboxData.setSpacing(10);
                            hboxData.setAlignment(Pos.CENTER_LEFT);
                            Text tValueDataFattura = new Text(formatDate.format(item.getDataFattura()));
                            tValueDataFattura.setStyle("-fx-font-weight: bold; -fx-font-family: Arial; -fx-font-size: 9pt");
                            ImageView imgDataFattura = new ImageView(new Image(getClass().getResource("res/data@16.png").toString()));
                            hboxData.getChildren().addAll(imgDataFattura, tValueDataFattura);
                            GridPane.setMargin(hboxData, new Insets(0, 0, 5, 5));
                            gridFattura.add(hboxData, 3, 0);

                            final HBox hboxTipoDoc = new HBox();
                            hboxTipoDoc.setSpacing(3);
                            hboxTipoDoc.setAlignment(Pos.CENTER_LEFT);
                            Text tValueTipoDocumento = new Text(item.getTipoDocumento());
                            tValueTipoDocumento.setFill(colAzzurroScuro);
                            tValueTipoDocumento.setStyle("-fx-font-weight: bold; -fx-font-family: Arial; -fx-font-size: 9pt");
                            Button buttonDoc = new Button();
                            buttonDoc.setStyle("-fx-background-color: transparent;"
                                    + "-fx-pref-width: 24.0;"
                                    + "-fx-pref-height: 24.0;");
                            ImageView imgDoc = new ImageView(new Image(getClass().getResource("res/doc@16.png").toString()));
                            ImageView imgDocSign = new ImageView(new Image(getClass().getResource("res/docSign@16.png").toString()));
                            ImageView imgDocMark = new ImageView(new Image(getClass().getResource("res/docMark@16.png").toString()));

                            // Signed icon for a .p7m original or an X509 certificate. Only
                            // otherwise does a .tsd original get the time-stamp icon, and every
                            // other file gets the plain icon.
                            if (item.getPathOriginale().toLowerCase().endsWith(".p7m") || item.getIsX509Certificate()) {
                                buttonDoc.setGraphic(imgDocSign);
                                buttonDoc.setTooltip(new Tooltip("Documento firmato digitalmente"));
                            } else {
                                if (item.getPathOriginale().toLowerCase().endsWith(".tsd")) {
                                    buttonDoc.setGraphic(imgDocMark);
                                    buttonDoc.setTooltip(new Tooltip("Documento marcato temporalmente"));
                                } else {
                                    buttonDoc.setGraphic(imgDoc);                               
                                }
                            }
                            hboxTipoDoc.getChildren().addAll(buttonDoc, tValueTipoDocumento);
                            GridPane.setMargin(hboxTipoDoc, new Insets(0, 0, 5, 0));
                            gridFattura.add(hboxTipoDoc, 4, 0);

                            final HBox hboxPEC = new HBox();  //PEC
                            hboxPEC.setSpacing(10);
                            hboxPEC.setAlignment(Pos.CENTER_LEFT);
                            ImageView imgPEC = new ImageView(new Image(getClass().getResource("res/pec@16.png").toString()));
                            Button buttonPEC = new Button();
                            buttonPEC.setGraphic(imgPEC);
                            buttonPEC.setStyle("-fx-background-color: transparent;");
                            buttonPEC.setTooltip(new Tooltip("La fattura proviene da una mail PEC"));
                            // Visible when the source file was .msg or .eml, as recorded by
                            // ReadXML.
                            buttonPEC.setVisible(item.getShowMail());
                            hboxPEC.getChildren().add(buttonPEC);
                            GridPane.setMargin(hboxPEC, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxPEC, 1, 1);

                            // BLOCCO CEDENTE PRESTATORE
                            final HBox hboxCedentePrestatore = new HBox();
                            hboxCedentePrestatore.setSpacing(10);
                            hboxCedentePrestatore.setAlignment(Pos.CENTER_LEFT);
                            // An empty name shows "Non impostato" instead of a blank cell.
                            Text tValueCedentePrestatore = new Text((item.getCedentePrestatore().isEmpty()) 
                                    ? "Non impostato" : item.getCedentePrestatore());
                            tValueCedentePrestatore.setFill(colAzzurroScuro);
                            tValueCedentePrestatore.setStyle("-fx-font-style: italic; -fx-font-family: Arial; -fx-font-size: 8pt");
                            tValueCedentePrestatore.setWrappingWidth(140);
                            ImageView imgCedentePrestatore = new ImageView(
                                    new Image(getClass().getResource("res/titleCedentePrestatore@16.png").toString()));
                            hboxCedentePrestatore.getChildren().addAll(imgCedentePrestatore, tValueCedentePrestatore);
                            GridPane.setMargin(hboxCedentePrestatore, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxCedentePrestatore, 2, 1);

                            // BLOCCO CESSIONARIO COMMITTENTE
                            final HBox hboxCessionarioCommittente = new HBox();
                            hboxCessionarioCommittente.setSpacing(10);
                            hboxCessionarioCommittente.setAlignment(Pos.CENTER_LEFT);
                            Text tValueCessionarioCommittente = new Text((item.getCessionarioCommittente().isEmpty()) 
                                    ? "Non impostato" : item.getCessionarioCommittente());
                            tValueCessionarioCommittente.setFill(colAzzurroScuro);
                            tValueCessionarioCommittente.setStyle("-fx-font-style: italic; -fx-font-family: Arial; -fx-font-size: 8pt");
                            tValueCessionarioCommittente.setWrappingWidth(140);
                            ImageView imgCessionarioCommittente = new ImageView(
                                    new Image(getClass().getResource("res/cessionarioCommittente@16.png").toString()));
                            hboxCessionarioCommittente.getChildren().addAll(imgCessionarioCommittente, tValueCessionarioCommittente);
                            GridPane.setMargin(hboxCessionarioCommittente, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxCessionarioCommittente, 3, 1);

                            // The attachments block appears only when the invoice has at least one
                            // attachment.
                            if (item.getAttachments().size() > 0) {
                                HBox hboxAllegati = new HBox(); //ALLEGATI
                                hboxAllegati.setSpacing(7);
                                hboxAllegati.setAlignment(Pos.CENTER_LEFT);
                                ImageView imgAllegati = new ImageView(new Image(getClass().getResource("res/attach@16.png").toString()));
                                Text tValueAllegati = new Text("N° allegati: (" + String.valueOf(item.getAttachments().size() + ")"));
                                tValueAllegati.setStyle("-fx-font-family: Arial; -fx-font-size: 9pt");

                                Button buttonDownload = new Button();
                                ImageView imgDownload = new ImageView(new Image(getClass().getResource("res/download.png").toString()));
                                buttonDownload.setGraphic(imgDownload);
                                buttonDownload.getStyleClass().add("buttonCustom");

                                buttonDownload.setTooltip(new Tooltip("Esporta allegati..."));
                                buttonDownload.setCursor(Cursor.HAND);
                                buttonDownload.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent e) {
                                        DirectoryChooser fileChooser = new DirectoryChooser();
                                        fileChooser.setTitle("Seleziona cartella");
                                        // The chosen export folder is stored in the shared
                                        // directory field. Cancelling returns null and exports
                                        // nothing.
                                        directory = fileChooser.showDialog(mainStage);
                                        if (directory != null) {
                                            if (directory.exists()) {
                                                int errorExport = 0;
                                                int numEsportati = 0;
                                                // Each attachment is MIME Base64 decoded and written
                                                // under its normalised name. If that write fails, it
                                                // is retried as allegato_ plus its hashCode, with
                                                // the format as extension when known. Null
                                                // attachments or names count as errors.
                                                for (Attachments attach : item.getAttachments()) {
                                                    if (attach != null) {
                                                        if (attach.getNome() != null) {
                                                            String nomeNormalizzato = myFunctions.NormalizzaNomeFile(attach.getNome());
                                                            try (FileOutputStream fos = new FileOutputStream((directory + "\\" + nomeNormalizzato).replace("\\", "//"))) {
                                                                fos.write(Base64.getMimeDecoder().decode(attach.getAttachment()));
                                                                fos.close();
                                                                numEsportati++;
                                                            } catch (IOException ioException) {
                                                                //NOME FILE ALLEGATO + FORMATO ALLEGATO
                                                                nomeNormalizzato = "allegato_" + Integer.toString(attach.hashCode());
                                                                if (attach.getFormato() != null) {
                                                                    nomeNormalizzato = nomeNormalizzato + "." + attach.getFormato();
                                                                }
                                                                try (FileOutputStream fos = new FileOutputStream((directory + "\\" + nomeNormalizzato).replace("\\", "//"))) {
                                                                    fos.write(Base64.getMimeDecoder().decode(attach.getAttachment()));
                                                                    fos.close();
                                                                    numEsportati++;
                                                                } catch (IOException realIoException) {
                                                                    errorExport++;
                                                                }
                                                            }
                                                        } else {
                                                            errorExport++;
                                                        }
                                                    } else {
                                                        errorExport++;
                                                    }
                                                }
                                                // Any error shows the warning even if other
                                                // attachments were written. Otherwise the success
                                                // message names the count, or uses the singular
                                                // form.
                                                if (errorExport > 0) {
                                                    myFunctions.notifier("Attenzione", "Esportazione avvenuta con errori!\nVerificare il documento o il path di destinazione", Alert.AlertType.WARNING, 3000);
                                                } else {
                                                    if (numEsportati > 1) {
                                                        myFunctions.notifier("Esportazione", String.valueOf(numEsportati) + " allegati esportati correttamente!", Alert.AlertType.NONE, 3000);
                                                    } else {
                                                        myFunctions.notifier("Esportazione", "1 allegato esportato correttamente!", Alert.AlertType.NONE, 3000);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });

                                Button buttonAnteprima = new Button();
                                ImageView imgAnteprima = new ImageView(new Image(getClass().getResource("res/preview.png").toString()));
                                buttonAnteprima.setGraphic(imgAnteprima);
                                buttonAnteprima.getStyleClass().add("buttonCustom");
                                buttonAnteprima.setTooltip(new Tooltip("Anteprima allegati..."));
                                buttonAnteprima.setCursor(Cursor.HAND);
                                buttonAnteprima.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent e) {
                                        // Opens the attachment preview popover for this invoice.
                                        ShowAllegati(item);
                                    }
                                });

                                hboxAllegati.getChildren().addAll(imgAllegati, tValueAllegati, buttonDownload, buttonAnteprima);
                                GridPane.setMargin(hboxAllegati, new Insets(0, 0, 0, 5));
                                gridFattura.add(hboxAllegati, 4, 1);
                            }
                            // Widths for the first four grid columns: checkbox 24, lot or PEC 36,
                            // number or supplier 170, date or customer 170. The fifth column sizes
                            // freely.
                            gridFattura.getColumnConstraints().addAll(new ColumnConstraints(24),
                                    new ColumnConstraints(36),
                                    new ColumnConstraints(170),
                                    new ColumnConstraints(170));

                            vboxContatto.getChildren().add(gridFattura);
                            hboxFatture.getChildren().add(vboxContatto);
                            hboxFatture.setAlignment(Pos.CENTER_LEFT);
                            vboxFattura.getChildren().addAll(hboxFatture);

                            setGraphic(vboxFattura);
                        } else {
                            // A reused cell is cleared when it has no item, its double-click too.
                            setGraphic(null);
                            setOnMouseClicked(null);
                        }
                    }
                };
                return cell;
            }
        });
    }
 
    
    private void Load(File fatture, ReadXML readerXML, Sign FSign) {
		// Dispatches by case-insensitive extension, and any other file is ignored without counting
		// an error. For example "FATT.P7M" is unwrapped by extractSignAndMark. If the payload ends
		// in .xml, it is read with the .p7m path kept as original, which later gives the signed
		// icon.
		if (fatture.getName().toLowerCase().endsWith(".msg") ||
			fatture.getName().toLowerCase().endsWith(".eml") ||
			fatture.getName().toLowerCase().endsWith(".xml") ||
			fatture.getName().toLowerCase().endsWith(".p7m") ||
			fatture.getName().toLowerCase().endsWith(".tsd"))
		{
			if (fatture.getName().toLowerCase().endsWith(".msg") ||
				fatture.getName().toLowerCase().endsWith(".eml"))
			{
				try {
					// A fresh Email for each file. getMessage returns the path of the invoice file
					// it extracted, or an empty string, which counts as one failure.
					email = new Email(myFunctions);
					String returnFile = email.getMessage(fatture.getAbsolutePath(), false).trim();

					if (returnFile.isEmpty()) {
					   errorLoading++;
					} else {
					   // A mailed .p7m or .tsd is unwrapped in turn. The mail's own name is still
					   // passed as originalFilename, so the PEC icon shows.
					   if (returnFile.toLowerCase().endsWith(".p7m") || returnFile.toLowerCase().endsWith(".tsd")) {
						  try {
							 String fileExtract = FSign.extractSignAndMark(new File(returnFile), myFunctions, false);
							 if (fileExtract == null) {
							    errorLoading++;
							 } else if (fileExtract.toLowerCase().endsWith(".xml")) {
								ReadXML(readerXML, fileExtract, returnFile, fatture.getName(), fatture.getAbsolutePath());
							 } else {
								errorLoading++;   
							 }
						  } catch (CMSException | IOException ex) {
							 errorLoading++;
						  }
					   } else if (returnFile.toLowerCase().endsWith(".xml")) {
						  // A mailed plain XML is both the work file and the original.
						  ReadXML(readerXML, returnFile, returnFile, fatture.getName(), fatture.getAbsolutePath());
					   } else {
						  errorLoading++;
					   }
			        } 
					email = null;
				} catch (CMSException | IOException ex) {
					errorLoading++;
				} 
			} else {
				if (fatture.getName().toLowerCase().endsWith(".p7m") || fatture.getName().toLowerCase().endsWith(".tsd")) {
					try {
						// A direct .p7m or .tsd: the extracted XML is parsed, while the signed
						// file stays the original for icons and signature checks.
						String fileExtract = FSign.extractSignAndMark(new File(fatture.getAbsolutePath()), myFunctions, false);
						if (fileExtract == null) {
						   errorLoading++;
						} else {
						   if (fileExtract.toLowerCase().endsWith(".xml")) {
							  ReadXML(readerXML, fileExtract, fatture.getAbsolutePath(), fatture.getName(), fatture.getAbsolutePath());
						   } else {
							  errorLoading++;   
					        }
					    }
				    } catch (CMSException | IOException ex) {
					   errorLoading++;
				    }
				} else {
					// Plain .xml: the same path serves as work file, original and source.
					ReadXML(readerXML,  fatture.getAbsolutePath(), fatture.getAbsolutePath(), fatture.getName(), fatture.getAbsolutePath());
				}
			}
		}  
	}


	/**
	 * Reads every invoice body of workfile. readBodyXML gives the body count, and each index is
	 * read into a fresh Invoice. A parse error counts one failure and leaves the count at 0. A
	 * null body counts one failure each. A lot of 3 bodies adds 3 invoices, each with showLotto
	 * true.
	 */
	private void ReadXML(ReadXML readerXML, String workfile, String returnFilename, String originalFilename, String nomeFileSorgenteSuDisco) {
		int bodyXML = 0;
		try {
		   bodyXML = readerXML.readBodyXML(workfile);
		} catch (Exception ex) {
		   errorLoading++;
		}
		for (int i = 0; i < bodyXML; i++) {
			Invoice fattura = new Invoice("", "", "", "", "", new Date(), "", "", "", 0, false, false, "", "", new ArrayList<>());
			fattura = readerXML.read(fattura, workfile, i);
			if (fattura != null) {
			   // Tags used later by the cells and actions: the lot icon, the PEC icon from the
			   // original name, the original path for the sign icon and verification, the source
			   // path for the HTML name, and the marked flag from the loaded hash list.
			   fattura.setShowLotto(bodyXML > 1);
			   fattura.setShowMail(originalFilename.toLowerCase().endsWith(".msg") || originalFilename.toLowerCase().endsWith(".eml"));
			   fattura.setPathOriginale(returnFilename);
			   fattura.setNomeFileSorgenteSuDisco(nomeFileSorgenteSuDisco);
			   fattura.setIsContrassegnata(_listFattureContrassegnate.contains(fattura.getHashFatturaSuDisco()));
			   // Runs on the loading task's thread. The views see these invoices once
			   // BuildListView runs after success.
			   listFatture.add(fattura);
			} else {
			   errorLoading++;
			}			  	    
		}
	}


    /**
     * Refuses null, a root (no parent) and any folder equal to the AppData, SystemRoot,
     * ProgramData, ProgramFiles or ProgramFiles(x86) variables. An unset variable gives null,
     * which never equals a path, so it is simply not compared.
     */
    private Boolean VerifyLoading() {
    	// Verifico se la direcotry è nulla oppure è una directory di sistema
    	if (directory == null || directory.getParent() == null ||
    		directory.getAbsolutePath().equals(System.getenv("AppData")) ||
    	    directory.getAbsolutePath().equals(System.getenv("SystemRoot")) ||
    	        directory.getAbsolutePath().equals(System.getenv("ProgramData")) ||
    	        directory.getAbsolutePath().equals(System.getenv("ProgramFiles")) ||
    	        directory.getAbsolutePath().equals(System.getenv("ProgramFiles(x86)"))) 
        {
    	   // Warns and returns false, and Loading then stops before touching any list.
    	   myFunctions.notifier("Attenzione", "Directory di lavoro non disponibile, impossibile continuare!", Alert.AlertType.WARNING, 2500.0);   
    	   return false;
    	}
        return true;
    }

	
	private void Loading() {
	    myFunctions.Logga("Inizio loading fatture");
		if (!VerifyLoading()) {
			myFunctions.Logga("Verifica loading fallita");
		    return;
		}			   
		myFunctions.Logga("directory=" + directory.getAbsolutePath());

		File directoryRoot = directory; 
        // The stored default is updated to this folder before the walk, even if the load later
        // finds nothing.
        settings.put("directoryDefault", directoryRoot.getAbsolutePath());
        arrayFiles.clear();
        
        try {
            // Walks subfolders too. If the walk fails, the user is warned and arrayFiles keeps the
            // empty list from the clear above, so loading goes on with zero files.
            arrayFiles = Files.walk(Paths.get(directory.getAbsolutePath()))
                .filter(p -> ((p.toString().toLowerCase().endsWith(".xml")) || (p.toString().toLowerCase().endsWith(".eml")) || (p.toString().toLowerCase().endsWith(".msg")) || (p.toString().toLowerCase().endsWith(".p7m")) || (p.toString().toLowerCase().endsWith(".tsd"))))
                .map(Path::toFile)
                .collect(Collectors.toList());
        } catch (IOException | UncheckedIOException ex1) {
        	ex1.printStackTrace();
        	myFunctions.notifier("Attenzione", "Errore durante la lettura della directory di lavoro:\n" + ex1.getLocalizedMessage(), Alert.AlertType.WARNING, 2500);
		}

        myFunctions.Logga("   arrayFiles.size=" + arrayFiles.size());

        // Asks before processing 10000 or more files unless the stored option is Never. An empty
        // option counts as Always. The dialog's opt-out box is stored through
        // saveMessageMoreFilesOption.
        if ((arrayFiles.size() >= 10000) && (settings.get("optMessageMoreFiles", "").equals("Always") || (settings.get("optMessageMoreFiles", "").isEmpty()))) {
            Alert alert = myFunctions.alertWithOptOut("AssoInvoice", "Sono stati rilevati più di " + "10000" + " file nella directory selezionata." + "\nL'elaborazione potrebbe richiedere qualche minuto d'attesa, continuare?", "", Alert.AlertType.CONFIRMATION, "Non mostrare più in futuro", d -> saveMessageMoreFilesOption(d), ButtonType.YES, ButtonType.NO);

            // Answering No returns before the error count and listFatture are reset, so the
            // previous invoices stay. Any other answer continues.
            if (alert.showAndWait().filter(t -> t == ButtonType.NO).isPresent()) {
                return;
            }
        }        	

        // Count and list are reset on the FX thread before the task starts adding to them.
        errorLoading = 0;

        listFatture.clear();

        // The splash opens before the task starts, and onLoadingStarted binds its label and bar.
        Loader();

        final Task<Boolean> task = new Task<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                updateMessage("Caricamento...");
                LoadInvoice();
                return true;
            }

			private void LoadInvoice() {
			    // AtomicInteger gives the lambda an effectively final holder for a counter it must
			    // change.
			    final AtomicInteger progress = new AtomicInteger();
		        arrayFiles.stream().forEach(file -> {
			        progress.incrementAndGet();
				    Load(file, readXML, sign);
		            // updateProgress and updateMessage may be called from the task thread. 37 of
		            // 120 files gives round(30.83) = 31, shown as "Caricamento (31%)".
		            updateProgress(progress.get(), arrayFiles.size());
		            updateMessage("Caricamento (" + String.valueOf(Math.round(((double) progress.get() / (double) arrayFiles.size()) * 100)) + "%)");
			    });
			}
        };

        task.setOnRunning(event -> onLoadingStarted(task, event));
        // directoryRoot is captured, so the folder stored on success is the one loaded, even if
        // directory changes meanwhile.
        task.setOnSucceeded(event -> onLoadingSucceeded(task, directoryRoot, event));

        Thread th = new Thread(task);
        // A daemon thread, so a running load does not keep the JVM alive after exit.
        th.setDaemon(true);
        th.start();
    }

	
    private void CaricaAnniFatture() {
        // Rebuilds the year tabs: "Tutti gli anni" with id "0", then one tab per distinct invoice
        // year. Each tab's id is the year read by AggiornaFiltroSuFatture.
        tabPaneYears.getTabs().clear();

        Tab tabAllYears = new Tab();
        tabAllYears.setClosable(false);
        tabAllYears.setId("0");
        Label labelAllYears = new Label("Tutti gli anni");
		labelAllYears.setFont(customFontTitle);
		tabAllYears.setGraphic(labelAllYears);
        tabPaneYears.getStyleClass().add("tab-pane-year");
        tabPaneYears.getTabs().add(tabAllYears);

        // Grouping by date visits each distinct date once. The year is then taken from each
        // group's first invoice.
        Map<Date, List<Invoice>> mapListFatture = listFatture.stream().collect(Collectors.groupingBy(Invoice::getDataFattura));

        Invoice fattura;

        List<Integer> years = new ArrayList<>();

		for (Map.Entry<Date, List<Invoice>> entry : mapListFatture.entrySet()) {
            fattura = entry.getValue().get(0);
            // The year is read in the default time zone.
            Calendar calendar = new GregorianCalendar();
                calendar.setTime(fattura.getDataFattura());
            int year = calendar.get(Calendar.YEAR);
            if (!years.contains(year)) {
               years.add(year);
            }
        }

        Comparator<? super Integer> comparatorAnni = new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }
        };

        // Ascending order, so invoices from two years give three tabs: all, the earlier year and
        // the later year.
        Collections.sort(years, comparatorAnni);

        for (int i = 0; i < years.size(); i++) {
            Tab tab = new Tab();
            tab.setClosable(false);
            tab.setId(String.valueOf(years.get(i)));
            Label labelYear = new Label(String.valueOf(years.get(i)));
			labelYear.setFont(customFontTitle);
			tab.setGraphic(labelYear);
            tabPaneYears.getTabs().add(tab);
        }
    }


    /**
     * One switch for the areas locked during loading and the tutorial. Disabling tabPaneYears also
     * keeps the context menu from opening.
     */
    private void DisableControl(Boolean Disable) {
        tabPaneYears.setDisable(Disable);
        tabPaneMonths.setDisable(Disable);
        splitPaneMain.setDisable(Disable);
        splitPaneGlobal.setDisable(Disable);
        btnSettings.setDisable(Disable);
    }


    /**
     * Locks the window, shows the close button and schedules the steps from now. The first popover
     * appears at 1 s, the next ten every 2 s from 6.5 s to 24.5 s, and the end step runs at 26.5
     * s. Each step hides the one before.
     */
    private void ShowTutorial(Node node) {
    	DisableControl(true);
    	hboxHeader.getChildren().add(hboxCloseTutorial);

    	timelineDirectory = new Timeline(new KeyFrame(Duration.millis(1000), event -> showSettingsPopOver(event)));
    	timelineDirectory.play();
    	
        timelineYears = new Timeline(new KeyFrame(Duration.millis(6500), event -> showYearsPopOver(event)));
        timelineYears.play();
 
        timelineMonth = new Timeline(new KeyFrame(Duration.millis(8500), event -> showMonthPopOver(event)));
        timelineMonth.play();

        timelineCedentePrestatore = new Timeline(new KeyFrame(Duration.millis(10500), event -> showCedentePopOver(event)));
        timelineCedentePrestatore.play();

        timelineCessionarioCommitente = new Timeline(new KeyFrame(Duration.millis(12500), event -> showCessionarioPopOver(event)));
        timelineCessionarioCommitente.play();

        timelineFatture = new Timeline(new KeyFrame(Duration.millis(14500), event -> showListFatturePopOver(event)));
        timelineFatture.play();

        timelinePrintAll = new Timeline(new KeyFrame(Duration.millis(16500), event -> showPrintAllPopOver(event)));
        timelinePrintAll.play();

        timelineCompletaSemplificata = new Timeline(new KeyFrame(Duration.millis(18500), event -> showStylePopOver(event)));
        timelineCompletaSemplificata.play();
        
        timelineExport = new Timeline(new KeyFrame(Duration.millis(20500), event -> showExportPopOver(event)));
        timelineExport.play();

        timelinePrint = new Timeline(new KeyFrame(Duration.millis(22500), event -> showPrintPopOver(event)));
        timelinePrint.play();

        timelineSignMark = new Timeline(new KeyFrame(Duration.millis(24500), event -> showSignMarkPopOver(event)));
        timelineSignMark.play();

        timelineEnd = new Timeline(new KeyFrame(Duration.millis(26500), event -> hideSignMarkPopOver(event)));
        timelineEnd.play();
    }


    private void CloseTutorial() {
    	// Stops the timelines still pending and hides every tutorial popover, then unlocks the
    	// window. The timelines exist, because the close button is only in the header after
    	// ShowTutorial.
    	if (timelineDirectory.getStatus() == Animation.Status.RUNNING) {
    		timelineDirectory.stop();	
    	}
    	popOverDirectory.hide();

    	if (timelineYears.getStatus() == Animation.Status.RUNNING) {
            timelineYears.stop();	
    	}
    	popOverTabYears.hide();

    	if (timelineMonth.getStatus() == Animation.Status.RUNNING) {
    		timelineMonth.stop();
    	}
    	popOverTabMonth.hide();

    	if (timelineCedentePrestatore.getStatus() == Animation.Status.RUNNING) {
            timelineCedentePrestatore.stop();
    	}
    	popOverCedentePrestatore.hide();

    	if (timelineCessionarioCommitente.getStatus() == Animation.Status.RUNNING) {
            timelineCessionarioCommitente.stop();
    	}
    	popOverCessionarioCommitente.hide();
    	  
    	if (timelineFatture.getStatus() == Animation.Status.RUNNING) {
            timelineFatture.stop();
    	}
    	popOverListFatture.hide();

    	if (timelinePrintAll.getStatus() == Animation.Status.RUNNING) {
            timelinePrintAll.stop();
    	}
    	popOverButtonPrintAll.hide();
  
    	if (timelineCompletaSemplificata.getStatus() == Animation.Status.RUNNING) {
            timelineCompletaSemplificata.stop();
    	}
    	popOverButtonCompletaSemplificata.hide();

    	if (timelineExport.getStatus() == Animation.Status.RUNNING) {
            timelineExport.stop();
    	}
    	popOverButtonExport.hide();
 
    	if  (timelinePrint.getStatus() == Animation.Status.RUNNING) {
    		timelinePrint.stop();
    	}
    	popOverButtonPrint.hide();

    	if (timelineSignMark.getStatus() == Animation.Status.RUNNING) {
            timelineSignMark.stop();
    	}
    	popOverButtonSignMark.hide();

    	if (timelineEnd.getStatus() == Animation.Status.RUNNING) {
            timelineEnd.stop();
    	}
    	// Unlocks the window and removes the close button, as the last tutorial step also does.
    	DisableControl(false);
    	hboxHeader.getChildren().remove(hboxCloseTutorial);
    }

    
    private void Apri(String filename) {
		// Transforms with an empty source name, marks the result read-only and opens it in the
		// desktop's default application.
		Platform.runLater(() -> sceneMain.setCursor(Cursor.WAIT));
		String returnFilename = myFunctions.applyStyleSheetsXml(new File(filename), "");
		File lFile = new File(returnFilename);
		lFile.setReadOnly();
		DesktopApi.open(lFile);
		Platform.runLater(() -> sceneMain.setCursor(Cursor.DEFAULT));
    }


	
	private void VerifySignMark(Node nodeInvoke,String filename) {	

		//Show wait indicator
		Platform.runLater(()-> { 			
			sceneMain.setCursor(Cursor.WAIT);
		});
		
		try {
			// sign.verify builds the signature details as a VBox, shown in a popover next to
			// nodeInvoke.
			VBox vboxInfoSign = sign.verify(filename);

			//Hide wait indicator			
			Platform.runLater(()-> { 
				sceneMain.setCursor(Cursor.DEFAULT);
			});
			
	        popOverVerifySign.setAnimated(true);
	        popOverVerifySign.setTitle("Dati di firma");
	        popOverVerifySign.setHeaderAlwaysVisible(true);
	        popOverVerifySign.setCornerRadius(5);
	        popOverVerifySign.setHideOnEscape(true);
	        popOverVerifySign.setAutoFix(true);
	        popOverVerifySign.setDetachable(false);
	        popOverVerifySign.setArrowLocation(PopOver.ArrowLocation.RIGHT_TOP);
	        popOverVerifySign.setContentNode(new TextFlow(vboxInfoSign));
	        popOverVerifySign.show(nodeInvoke); 
			
		} //End try
		catch(CMSException | IOException | ParseException | CertificateException | OperatorCreationException
				| InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException
				| TSPException eVerifySign) {
			// Any of the listed exceptions shows its message in a small popover at the same
			// anchor. The finally block resets the cursor in every case.
			Functions.popover(nodeInvoke,PopOver.ArrowLocation.RIGHT_TOP, 
					FXCollections.observableArrayList(new Node[]{new Label(eVerifySign.getLocalizedMessage())}), true, true);
			eVerifySign.printStackTrace();
		}
		finally {
			//Hide wait indicator			
			Platform.runLater(()-> { 			
				sceneMain.setCursor(Cursor.DEFAULT);
			});
		}
	}

	

	/**
	 * Builds the print form for the given HTML files and shows it in a popover under nodeInvoke.
	 */
	private void PrintDocument(Node nodeInvoke, List<String> files) {	
		VBox vboxPrint = createWindowPrint(files);
		if (vboxPrint != null) {
	        popOverPrint.setAnimated(true);
	        popOverPrint.setTitle("Stampa");
	        popOverPrint.setHeaderAlwaysVisible(true);
	        popOverPrint.setCornerRadius(5);
	        popOverPrint.setHideOnEscape(true);
	        popOverPrint.setAutoFix(true);
	        popOverPrint.setDetachable(false);
	        popOverPrint.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
	        popOverPrint.setContentNode(vboxPrint);
	        popOverPrint.show(nodeInvoke); 
		}
	}


	//Elimina le preferences
	private void Reset(ActionEvent event) {
		// OK removes the working folder, the stylesheet path and name, and the many-files option.
		// The tutorial flag and accepted terms stay, and values already in memory stay until the
		// next start.
		Optional<ButtonType> result = myFunctions.alert("AssoInvoice", "Si desidera eliminare i settings di default?","", myFunctions.imageViewLogo, Alert.AlertType.CONFIRMATION,true);
		
		if (result.get() == ButtonType.OK){
			settings.remove("directoryDefault");	
			settings.remove("styleSheetsDefaulPath");
			settings.remove("styleSheetsDefaulName");	
			settings.remove("optMessageMoreFiles");	
		} else {
			// Cancel consumes the event.
			event.consume();
		}
	}




	//Mostra legenda
	private void ShowLegends(Node node) {	

		// Fixed legend of the icons used in the invoice cells, shown in an auto-hiding popover
		// over node.
		VBox vboxLegends = new VBox();
		vboxLegends.setSpacing(10);
		vboxLegends.setPadding(new Insets(10, 10, 10, 10));
		
		//Num
		HBox hboxNumber = new HBox();
		hboxNumber.setSpacing(5);
		hboxNumber.setAlignment(Pos.CENTER_LEFT);

		Label lblNumber = new Label("Numero");
		lblNumber.setFont(Font.font("Arial", 12));

		hboxNumber.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/numero.png").toString())),lblNumber);
		
		//Num standard
		HBox hboxNumberAsso = new HBox();
		hboxNumberAsso.setSpacing(5);
		hboxNumberAsso.setAlignment(Pos.CENTER_LEFT);

		Label lblNumberAsso = new Label("Indica lo standard Contoria");
		lblNumberAsso.setFont(Font.font("Arial", 12));

		hboxNumberAsso.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/numero_assosoftware.png").toString())),lblNumberAsso);
				
		//Data
		HBox hboxData = new HBox();
		hboxData.setSpacing(5);
		hboxData.setAlignment(Pos.CENTER_LEFT);

		Label lblData = new Label("Data fattura");
		lblData.setFont(Font.font("Arial", 12));

		hboxData.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/data.png").toString())),lblData);

		//Tipo documento
		HBox hboxTipoDoc = new HBox();
		hboxTipoDoc.setSpacing(5);
		hboxTipoDoc.setAlignment(Pos.CENTER_LEFT);

		Label lblTipoDoc = new Label("Tipo documento");
		lblTipoDoc.setFont(Font.font("Arial", 12));

		hboxTipoDoc.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/doc.png").toString())),lblTipoDoc);

		//Tipo documento firmato
		HBox hboxTipoDocSign = new HBox();
		hboxTipoDocSign.setSpacing(5);
		hboxTipoDocSign.setAlignment(Pos.CENTER_LEFT);

		Label lblTipoDocSign = new Label("Documento firmato digitalmente");
		lblTipoDocSign.setFont(Font.font("Arial", 12));

		hboxTipoDocSign.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/docSign.png").toString())),lblTipoDocSign);

		//Tipo documento marcato
		HBox hboxTipoDocMark = new HBox();
		hboxTipoDocMark.setSpacing(5);
		hboxTipoDocMark.setAlignment(Pos.CENTER_LEFT);

		Label lblTipoDocMark = new Label("Documento marcato temporalmente");
		lblTipoDocMark.setFont(Font.font("Arial", 12));

		hboxTipoDocMark.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/docMark.png").toString())),lblTipoDocMark);

		//Cedente Prestatore
		HBox hboxCedentePrestatore = new HBox();
		hboxCedentePrestatore.setSpacing(5);
		hboxCedentePrestatore.setAlignment(Pos.CENTER_LEFT);

		Label lblCedentePrestatore = new Label("Cedente Prestatore");
		lblCedentePrestatore.setFont(Font.font("Arial", 12));

		hboxCedentePrestatore.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/titleCedentePrestatore.png").toString())),lblCedentePrestatore);
		
		//Cessionario Committente
		HBox hboxCessCommittente = new HBox();
		hboxCessCommittente.setSpacing(5);
		hboxCessCommittente.setAlignment(Pos.CENTER_LEFT);

		Label lblCessCommitente = new Label("Cessionario Committente");
		lblCessCommitente.setFont(Font.font("Arial", 12));

		hboxCessCommittente.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/cessionarioCommittente.png").toString())),lblCessCommitente);
		
		//Attach
		HBox hboxAttach = new HBox();
		hboxAttach.setSpacing(5);
		hboxAttach.setAlignment(Pos.CENTER_LEFT);

		Label lblAttach = new Label("Allegati");
		lblAttach.setFont(Font.font("Arial", 12));

		hboxAttach.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/attach.png").toString())),lblAttach);

		//Download attach
		HBox hboxDownloadAttach = new HBox();
		hboxDownloadAttach.setSpacing(5);
		hboxDownloadAttach.setAlignment(Pos.CENTER_LEFT);

		Label lblDownloadAttach = new Label("Esporta allegati");
		lblDownloadAttach.setFont(Font.font("Arial", 12));

		hboxDownloadAttach.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/downloadAttach.png").toString())),lblDownloadAttach);

		//Lotto
		HBox hboxLotto = new HBox();
		hboxLotto.setSpacing(5);
		hboxLotto.setAlignment(Pos.CENTER_LEFT);

		Label lblLotto = new Label("Lotto di fatture"); 
		lblLotto.setFont(Font.font("Arial", 12));

		hboxLotto.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/lotto.png").toString())),lblLotto);		

		//Provenienza
		HBox hboxProvenienza = new HBox();
		hboxProvenienza.setSpacing(5);
		hboxProvenienza.setAlignment(Pos.CENTER_LEFT);

		Label lblProvenienza = new Label("La fattura proviene da una mail PEC");
		lblProvenienza.setFont(Font.font("Arial", 12));

		hboxProvenienza.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/pec.png").toString())),lblProvenienza);

		//Vbox finale
		vboxLegends.getChildren().addAll(hboxNumber, 
				hboxNumberAsso,
				hboxData,
				hboxTipoDoc,
				hboxTipoDocSign,
				hboxTipoDocMark,
				hboxCedentePrestatore,
				hboxCessCommittente,
				hboxAttach,
				hboxDownloadAttach,
				hboxLotto,
				hboxProvenienza);
		
		//Popover
        popOverGuide.setAnimated(true);
        popOverGuide.setTitle("Legenda");
        popOverGuide.setHeaderAlwaysVisible(true);
        popOverGuide.setCornerRadius(5);
        popOverGuide.setHideOnEscape(true);
        popOverGuide.setAutoHide(true);
        popOverGuide.setAutoFix(true);
        popOverGuide.setDetachable(false);
        popOverGuide.setContentNode(vboxLegends);
        popOverGuide.show(node); 
	}


	private void ShowInfoApp(Node node) {
		
		//Header Text (Title)
		String headerText="";
		// The title gets the version when it is known.
		if (!"".equals(applicationVersion)) {
			headerText = "AssoInvoice " + applicationVersion;
		} else {
			headerText = "AssoInvoice";
		}		
		
		VBox vboxAbout = new VBox();
		vboxAbout.setSpacing(10);
		vboxAbout.setPadding(new Insets(10, 10, 10, 10));
		
		//Title
		HBox hboxTitle = new HBox();
		hboxTitle.setSpacing(10);
		hboxTitle.setAlignment(Pos.CENTER);

		Label lblTitleApp = new Label(headerText);
		lblTitleApp.setFont(Font.font("Arial", FontWeight.BOLD,12));

		Label lblProducer = new Label("CONTORIA\n"+
				"Ente di esempio\n"+
				"Via Esempio, 1\n"+
				"00100 Citt\u00e0\n"+
				"Telefono: 000 0000000\n"+
				"Fax: 000 0000001\n" +
				"E-Mail:");
		
		Label lblIndirizziWeb = new Label("\n" +
				"Indirizzi Web:");
				
		lblProducer.setFont(Font.font("Arial", 12));
	
		//Informazioni di tipo tecnologie
		Label lblTech = new Label("Java version: " + 
				System.getProperty("java.version") + 
				"\n" +
				"javafx runtime version: " + 
				System.getProperties().get("javafx.runtime.version"));
	
		lblTech.setFont(Font.font("Arial", 12));			
				
		//Hyperlink email
		Hyperlink linkEmailArxivar = new Hyperlink();
		linkEmailArxivar.setPadding(new Insets(-5, 0, 0, 0));
		linkEmailArxivar.setText("info@contoria.example");
		linkEmailArxivar.setFont(new Font("Arial", 12));
		linkEmailArxivar.setTooltip(new Tooltip("Inviaci una mail direttamente...")); 
		linkEmailArxivar.setStyle("-fx-focus-color: transparent;");

		// Opens the mail client with a prepared subject. A malformed URI only shows a warning.
		linkEmailArxivar.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				try {
					DesktopApi.openMail(new URI("mailto:info@contoria.example?subject=Richiesta%20informazioni"));
				} catch (URISyntaxException ext) {
					myFunctions.notifier("Attenzione", ext.getLocalizedMessage(), Alert.AlertType.WARNING,2500);
				}
			}
		});		
			
		//Hyperlink url
		Hyperlink linkSitoArxivar = new Hyperlink();
		linkSitoArxivar.setPadding(new Insets(-5, 0, 0, 0));
		linkSitoArxivar.setText("http://www.contoria.example");
		linkSitoArxivar.setFont(new Font("Arial", 12));
		linkSitoArxivar.setTooltip(new Tooltip("Sito ufficiale Contoria...")); 
		linkSitoArxivar.setStyle("-fx-focus-color: transparent;");

		// The two site links open the system browser, and malformed URIs show a warning.
		linkSitoArxivar.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				try {
					DesktopApi.browse(new URI("http://www.contoria.example"));
				} catch (URISyntaxException ext) {
					myFunctions.notifier("Attenzione", ext.getLocalizedMessage(), Alert.AlertType.WARNING,2500);
				}
			}
		});
		
		//Hyperlink url (prodotto)
		Hyperlink linkSitoMyInvoice = new Hyperlink();
		linkSitoMyInvoice.setPadding(new Insets(-5, 0, 0, 0));
		linkSitoMyInvoice.setText("Sito ufficiale AssoInvoice");
		linkSitoMyInvoice.setFont(new Font("Arial", 12));
		linkSitoMyInvoice.setStyle("-fx-focus-color: transparent;");

		linkSitoMyInvoice.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				try {
					DesktopApi.browse(new URI("http://www.contoria.example/invoice"));
				} catch (URISyntaxException ext) {
					myFunctions.notifier("Attenzione", ext.getLocalizedMessage(), Alert.AlertType.WARNING,2500);
				}
			}
		});
			
			
		//Add title + logo
		hboxTitle.getChildren().addAll(lblTitleApp, myFunctions.imageViewLogo);
		
		//Add all obj
		vboxAbout.getChildren().addAll(hboxTitle,
				lblProducer,
				linkEmailArxivar,
				lblIndirizziWeb,
				linkSitoArxivar,
				linkSitoMyInvoice,
				new Label(),
				lblTech
				);				

		//Open PopOver
        popOverAbout.setAnimated(true);
        popOverAbout.setTitle("Informazioni");
        popOverAbout.setHeaderAlwaysVisible(true);
        popOverAbout.setCornerRadius(5);
        popOverAbout.setHideOnEscape(true);
        popOverAbout.setAutoHide(true);
        popOverAbout.setAutoFix(true);
        popOverAbout.setDetachable(false);
        popOverAbout.setContentNode(vboxAbout);
        // Contact details, links and runtime versions in an auto-hiding popover anchored to node.
        popOverAbout.show(node); 
	}


	
	private void ShowAllegati(Invoice item) {	
		// The popover is anchored to the main window with no arrow, so it acts as a large panel.
		VBox vboxAnteprimaAllegato = createWindowAnteprimaAllegato(item);
		if (vboxAnteprimaAllegato != null) {
			popOverAnteprimaAllegato.setAnimated(true);
			popOverAnteprimaAllegato.setTitle("Anteprima allegati");
			popOverAnteprimaAllegato.setHeaderAlwaysVisible(true);
			popOverAnteprimaAllegato.setCornerRadius(5);
			popOverAnteprimaAllegato.setHideOnEscape(true);
			popOverAnteprimaAllegato.setAutoHide(true);
			popOverAnteprimaAllegato.setAutoFix(true);
			popOverAnteprimaAllegato.setDetachable(false);
			popOverAnteprimaAllegato.setArrowSize(0);
			popOverAnteprimaAllegato.setContentNode(vboxAnteprimaAllegato);
			popOverAnteprimaAllegato.show(mainStage); //Window    
		}        
	}

	
	
	//Pop-Up delle condizioni d'uso	
	private void ShowCondizioniUso(String condizioniInUso) {
		
		// A new modal, undecorated 800x600 stage is created each time, styled like the splash.
		popupCondizioniUso = new Stage();

		popupCondizioniUso.initModality(Modality.APPLICATION_MODAL);
		popupCondizioniUso.initStyle(StageStyle.UNDECORATED);

		popupCondizioniUso.setTitle("AssoInvoice");
		popupCondizioniUso.getIcons().add(new Image(getClass().getResource("res/icon.png").toString()));
		popupCondizioniUso.setIconified(false);
		popupCondizioniUso.setResizable(false);

	 	VBox vboxCondizioniUso = createWindowCondizioniUso(condizioniInUso);

		vboxCondizioniUso.setStyle("-fx-padding: 8; -fx-background-color: #CEE3ED; -fx-background-radius: 1em;"
				+ "-fx-border-width: 1.5; -fx-border-radius: 1em;"
				+ "-fx-border-color: linear-gradient(to bottom, #2EAFEB, derive(#2EAFEB, 50%));");
		
		Scene scene = new Scene(vboxCondizioniUso, 800, 600);
		scene.getStylesheets().add(getClass().getResource("res/ControlStyle.css").toExternalForm());
		
		popupCondizioniUso.setScene(scene);
		// showAndWait blocks the caller until acceptTerms closes the stage or exit ends the
		// program.
		popupCondizioniUso.showAndWait();
		
	}


	//Show Config Proxy	
	private void ShowConfigProxy() {	
		// Built fresh each time from the stored proxy values.
		VBox vboxConfigProxy = createWindowConfigProxy();
		if (vboxConfigProxy != null) {
	        popOverConfigProxy.setAnimated(true);
	        popOverConfigProxy.setTitle("Configurazione connessione Internet");
	        popOverConfigProxy.setHeaderAlwaysVisible(true);
	        popOverConfigProxy.setCornerRadius(5);
	        popOverConfigProxy.setHideOnEscape(true);
	        // No auto-hide, so only Conferma or Annulla close it, and an outside click does not
	        // lose edits.
	        popOverConfigProxy.setAutoHide(false);
	        popOverConfigProxy.setAutoFix(true);
	        popOverConfigProxy.setDetachable(false);
	        popOverConfigProxy.setArrowSize(0);
	        popOverConfigProxy.setContentNode(vboxConfigProxy);
	        popOverConfigProxy.show(mainStage); //Window    
		}        
	}


    //**************************************************************************
    //** START METODO EXIT
    //**************************************************************************

    private void exit(Event event){
        Optional<ButtonType> result =  myFunctions.alert("AssoInvoice", "Si desidera uscire?", "", myFunctions.imageViewLogo, Alert.AlertType.CONFIRMATION, true);
          // OK calls deleteAllTmp on the temp folder, then Platform.exit and System.exit(0).
          if (result.get() == ButtonType.OK){
            //Eliminiamo i file dalla cartella \tmp
            myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));
            //Uscita sicura dal programma
            Platform.exit();
             System.exit(0);
        } else {
            // Cancel consumes the event, and for a window close request this keeps the window
            // open.
            event.consume();
        }
    }

    
    //**************************************************************************
    //** END METODO EXIT
    //**************************************************************************

    //**************************************************************************
    //** START METODO createMenuOSX
    //**************************************************************************
    
    private void createMenuOSX(){
        // Only on macOS, the default application menu is installed with item 0 bound to the about
        // popover and item 6 to exit. These indexes follow the menu built by
        // createDefaultApplicationMenu.
        if(DesktopApi.getOs() == DesktopApi.EnumOS.macos){
            MenuToolkit tk = MenuToolkit.toolkit();
            Menu defaultApplicationMenu = tk.createDefaultApplicationMenu("AssoInvoice");
            tk.setApplicationMenu(defaultApplicationMenu);
            defaultApplicationMenu.getItems().get(0).setText("Informazioni su AssoInvoice");
            defaultApplicationMenu.getItems().get(0).setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent t) {
                    //Visualizza informazioni su AssoInvoice
                    ShowInfoApp(btnSettings);
                }
            });
            defaultApplicationMenu.getItems().get(6).setText("Chiudi");
            defaultApplicationMenu.getItems().get(6).setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent t) {
                    //Uscita dall'applicazione
                    exit(t);
                }
            });
        }
    }

    
    //**************************************************************************
    //** END METODO createMenuOSX
    //**************************************************************************

    //**************************************************************************
    //** START METODO previewFiles
    //**************************************************************************

    private void previewFiles(String filename) {
        if(filename != null && !filename.isEmpty()) {
            loadFile("file:///" + filename);
        }
    }


    private void loadFile(String file){
        // Goes through runLater so callers on any thread can use it. The engine loads
        // asynchronously and reports through the listener set in start.
        Platform.runLater(()->{
            engine.load(file);
        });
    }


    //**************************************************************************
    //** END METODO previewFiles
    //**************************************************************************
    
    
    //**************************************************************************
    //** START METODO createWindowPrint
    //**************************************************************************
    
    private VBox createWindowPrint(List<String> files){

        //Istanziamento dei controlli da inserire nel popup
        TextField textCopies = new TextField();
        // Form controls: printer list, copy count, orientation radios and their preview image.
        ToggleGroup groupLayout = new ToggleGroup();
        RadioButton optPortrait = new RadioButton("Verticale");
        optPortrait.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
        RadioButton optLandscape = new RadioButton("Orizzontale");
        optLandscape.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
        ImageView imgLayout = new ImageView();
        Label lblPrinters = new Label("Seleziona stampante:");
        lblPrinters.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
        ComboBox<Printer> comboBoxPrinters = new ComboBox<>();
        // The printer list is read after the current event finishes. On macOS "lpstat -p" is
        // started first without waiting for it, and the application menu is installed again
        // afterwards.
        Platform.runLater(()-> {
            //Su macOS si esegue lpstat prima di leggere l'elenco delle stampanti
            if(DesktopApi.getOs() == DesktopApi.EnumOS.macos){
                try {
                    Runtime.getRuntime().exec("lpstat -p");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ObservableList<Printer> options = FXCollections.observableArrayList(Printer.getAllPrinters());
            comboBoxPrinters.setItems(options);
            if(DesktopApi.getOs() == DesktopApi.EnumOS.macos){
                createMenuOSX();
            }
            // With no printers, the user is warned and the combo stays empty, so neither Enter nor
            // OK prints.
            if(options.size() == 0){
                //Se non ho stampanti installate avviso l'utente ed esco.
                myFunctions.notifier("Attenzione", "Verificare di aver installato almeno una stampante prima di continuare!", Alert.AlertType.WARNING, 2000d);
                return;
            } else {
                //Visualizza la stampante di default del sistema operativo
                comboBoxPrinters.setValue(Printer.getDefaultPrinter());
                comboBoxPrinters.setEditable(false);
                comboBoxPrinters.getStyleClass().add("combo-box-print");
            }
        });
        Label lblCopies = new Label("Numero copie:");
        lblCopies.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");

        //Definizione eventi dei controlli
        textCopies.setAlignment(Pos.CENTER_RIGHT);
        textCopies.getStyleClass().add("text-field-print");
        Pattern validNumberText = Pattern.compile("[0-9]*");
        // Accepts an edit only if the resulting text is 1 to 3 digits with a value of at least 1.
        // "12" to "125" passes, while "1250", "0", letters and an empty field are refused, so the
        // value stays between 1 and 999.
        TextFormatter<Integer> textFormatter = new TextFormatter<>((TextFormatter.Change change) -> {
            String newText = change.getControlNewText();
            if (validNumberText.matcher(newText).matches() && newText.length() <= 3) {
                if(!newText.isEmpty()){
                    if(Integer.valueOf(newText) >= 1){
                        return change;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        });
        textCopies.setTextFormatter(textFormatter);
        textCopies.setOnKeyPressed(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent ke) {
                // Enter prints the same way OK does, once a printer is chosen.
                if (ke.getCode().toString().equals("ENTER")){
                    if(!textCopies.getText().isEmpty() && comboBoxPrinters.getValue() != null){
                        if(Integer.valueOf(textCopies.getText()) >= 1){
                            //Inizializziamo il cursor ad clessidra
                            sceneMain.setCursor(Cursor.WAIT);
                            Task<Void> task = new Task<Void>(){
                                @Override public Void call(){
                                    try {
                                        // The selected radio's user data is the PageOrientation.
                                        myFunctions.printFile(files, 0, comboBoxPrinters.getValue(), Integer.valueOf(textCopies.getText()), (PageOrientation)groupLayout.getSelectedToggle().getUserData());
                                    } catch (Exception e) {
                                        //Ripristiniamo il cursor al DEFAULT e avvisiamo l'utente
                                        Platform.runLater(() -> {
                                            sceneMain.setCursor(Cursor.DEFAULT);
                                            myFunctions.notifier("Attenzione", "Si è verificato un errore durante la procedura di stampa!", Alert.AlertType.WARNING, 1500D);
                                        });
                                    }
                                    return null;
                                    }
                                };
                                // On success the cursor returns to normal and the print popover
                                // closes.
                                task.setOnSucceeded(event -> {
                                    //Ripristiniamo il cursor al DEFAULT
                                    sceneMain.setCursor(Cursor.DEFAULT);
                                    //Chiudiamo il popover di stampa
                                    popOverPrint.hide();
                                });
                                Thread thread = new Thread(task);
                                thread.start();
                        }
                    }
                }
            }
        });

        //Si inizializza il campo delle copie inserendo di default il numero 1
        textCopies.setText("1");
        
        //Organizzazione orizzontale del campo copie e della Label
        HBox hboxCopies = new HBox();
        hboxCopies.setSpacing(10);
        hboxCopies.setAlignment(Pos.CENTER_RIGHT);
        hboxCopies.getChildren().addAll(lblCopies, textCopies);

        //Controllo per contenere layout
        TitledPane tpLayout = new TitledPane();
        tpLayout.setText("Orientamento:");
        tpLayout.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-style: normal");
        tpLayout.setAnimated(false);
        tpLayout.setCollapsible(false);
        tpLayout.setPrefHeight(170);
        tpLayout.getStyleClass().add("paneTitleprint");

        //Impostiamo le varie proprietà ai controlli
        optPortrait.setToggleGroup(groupLayout);
        // Each radio carries its PageOrientation as user data for the print calls, and portrait
        // starts selected.
        optPortrait.setUserData(PageOrientation.PORTRAIT);
        optPortrait.setSelected(true);
        optLandscape.setToggleGroup(groupLayout);
        optLandscape.setUserData(PageOrientation.LANDSCAPE);
        imgLayout.setImage(new Image(getClass().getResource("res/portrait.png").toString()));
        // Swaps the preview image when the orientation changes.
        groupLayout.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle,Toggle new_toggle){
                if (groupLayout.getSelectedToggle() != null) {
                    if(groupLayout.getSelectedToggle().getUserData() == PageOrientation.PORTRAIT){
                        imgLayout.setImage(new Image(getClass().getResource("res/portrait.png").toString()));
                    }else{
                        imgLayout.setImage(new Image(getClass().getResource("res/landscape.png").toString()));
                    }
                }
            }
        });
        
        //Organizzazione verticale delle opzioni di layout
        VBox vboxLayout = new VBox();
        vboxLayout.setSpacing(10);
        vboxLayout.setPadding(new Insets(5, 5, 5, 5));
        vboxLayout.getChildren().addAll(optPortrait, optLandscape, imgLayout);

        //Organizzazione orizzontale del vbox delle opzioni nel tpLayout
        HBox hboxLayout = new HBox();
        hboxLayout.setSpacing(10);
        hboxLayout.setAlignment(Pos.CENTER);
        // A node has one parent, so adding imgLayout here moves it out of vboxLayout and places
        // the image beside the radios.
        hboxLayout.getChildren().addAll(vboxLayout, imgLayout);
        tpLayout.setContent(hboxLayout);

        //Definizione di un VBox per ospitare i controlli di stampa
        VBox vboxUtility = new VBox();
        vboxUtility.setSpacing(10);
        vboxUtility.setPadding(new Insets(0, 0, 0, 0));
        vboxUtility.getChildren().addAll(lblPrinters, comboBoxPrinters, hboxCopies, tpLayout);

        //Definizione di un HBox per ospitare il controllo OK e Annulla
        HBox hboxOkAnnulla = new HBox();
        hboxOkAnnulla.setSpacing(10);
        hboxOkAnnulla.setAlignment(Pos.CENTER_RIGHT);

        //Definizione pulsante OK
        Button btnOK = new Button("OK");
        btnOK.getStyleClass().add("buttonActionsPrint");

        //Definizione funzionalita' OK
        btnOK.setOnAction((ActionEvent event) -> printSelected(textCopies, files, comboBoxPrinters, groupLayout, event));
        
        //Istanziamento funzionalita' di posizionamento per i pulsanti
        VBox vboxOk = new VBox();
        vboxOk.setAlignment(Pos.CENTER_RIGHT);
        vboxOk.setPadding(new Insets(0, 0, 0, 0));
        vboxOk.getChildren().add(btnOK);

        VBox vboxPrinters = new VBox();
        vboxPrinters.setSpacing(10);
        vboxPrinters.setPadding(new Insets(10, 10, 10, 10));
        vboxPrinters.getChildren().addAll(vboxUtility, vboxOk);
        //Restituiamo il controllo VBox generato
        return vboxPrinters;
    }

    
    //**************************************************************************
    //** END METODO  createWindowPrint
    //**************************************************************************

    //**************************************************************************
    //** START METODO  createWindowAnteprimaAllegato
    //**************************************************************************
    
    private VBox createWindowAnteprimaAllegato(Invoice item){
		
        // Attachments are offered in a combo, with the first one preselected and previewed at
        // once.
        Label lblAllegati = new Label("Seleziona l'allegato");
        // Copies the invoice's attachment list into a new observable list for the combo.
        ObservableList<Attachments> listAllegati =  FXCollections.observableArrayList(FXCollections.observableList(item.getAttachments()));
        ComboBox<Attachments> cbAllegati = new ComboBox<>(listAllegati);
        cbAllegati.getSelectionModel().selectFirst();
        // Each new choice reloads the preview.
        cbAllegati.valueProperty().addListener(new ChangeListener<Attachments>() {
            @Override public void changed(ObservableValue ov, Attachments t, Attachments t1) {
              CaricaAllegatoInAnteprima(t1);
            }    
          });
        		
        //Definizione di un HBox per ospitare i controlli inseriti horizontalmente
        HBox hboxElenco = new HBox();
        hboxElenco.setSpacing(10);
        hboxElenco.setPadding(new Insets(0, 0, 0, 0));
        hboxElenco.setAlignment(Pos.BOTTOM_LEFT);
        hboxElenco.getChildren().addAll(lblAllegati, cbAllegati);

        //Create WebView attacher preview
        browserAnteprima = new WebView();
        // A fixed 896x696 view inside a fixed 900x700 scroll pane.
        browserAnteprima.setMinWidth(896);
        browserAnteprima.setMinHeight(696);
        browserAnteprima.setMaxWidth(896);
        browserAnteprima.setMaxHeight(696);
        webEngineAnteprima = browserAnteprima.getEngine();
        //Carichiamo l'allegato nella WebView
        CaricaAllegatoInAnteprima(cbAllegati.getValue());

        //Create scrollPane containing webview
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setMinWidth(900);
        scrollPane.setMinHeight(700);
        scrollPane.setMaxWidth(900);
        scrollPane.setMaxHeight(700);
        scrollPane.setContent(browserAnteprima);
        
        //Definizione di un VBox per ospitare i controlli orientati verticalmente
        VBox vboxAnteprima = new VBox();
        vboxAnteprima.setSpacing(10);
        vboxAnteprima.setPadding(new Insets(10, 10, 10, 10));
        vboxAnteprima.getChildren().addAll(hboxElenco, scrollPane);
        //Restituiamo il controllo VBox generato col popup per l'anteprima allegato.
        return vboxAnteprima; 
    }

    
    //**************************************************************************
    //** END METODO  createWindowAnteprimaAllegato
    //**************************************************************************

    //**************************************************************************
    //** START METODO createWindowCondizioniUso
    //**************************************************************************
    
    private VBox createWindowCondizioniUso(String condizioniInUso){
        String headerText = "";
        // The title gets the version when it is known.
        if(!"".equals(applicationVersion)){
            headerText = "Condizioni d'uso - AssoInvoice " + applicationVersion;
        } else {
            headerText = "Condizioni d'uso - AssoInvoice";
        }

        Label lblTitleApp = new Label(headerText);
        lblTitleApp.setFont(Font.font("Arial", FontWeight.BOLD, 12));
        //Definizione di un webview per controllo condizioni contrattuali
        WebView view1 = new WebView();
        view1.setPrefHeight(300);
        //Definizione di un engine per la webview1
        WebEngine engine1 = view1.getEngine();
        try{
            // Copies the terms page from resources to temp if needed and loads it. Any failure
            // shows a one-line message instead.
            myFunctions.CopiaFileResInLocaleSeNecessario("CondizioniContrattuali.htm", true);//carichiamo le condizioni contrattuali
            engine1.load("file:///" + myFunctions.getPathTmp() + "CondizioniContrattuali.htm");
        }catch (Exception ex){
            engine1.loadContent("Impossibile caricare il file CondizioniContrattuali.htm");
        }

        //Pulsanti di conferma
        Button btnApprovo1 = new Button("Approvo");
        btnApprovo1.getStyleClass().add("buttonConferma");
        btnApprovo1.setCursor(Cursor.HAND);
        Button btnNonApprovo1 = new Button("Non approvo");
        btnNonApprovo1.getStyleClass().add("buttonConferma");
        btnNonApprovo1.setCursor(Cursor.HAND);

        HBox hboxPulsanti1 = new HBox();
        hboxPulsanti1.setSpacing(10);
        hboxPulsanti1.setPadding(new Insets(0, 0, 0, 0));
        hboxPulsanti1.setAlignment(Pos.BOTTOM_RIGHT);
        hboxPulsanti1.getChildren().addAll(btnApprovo1, btnNonApprovo1);

        //Definizione di un webview per controllo condizioni contrattuali
        WebView view2 = new WebView();
        view2.setPrefHeight(200);
        //Definizione di un engine per la webview2
        WebEngine engine2 = view2.getEngine();
        try{
            myFunctions.CopiaFileResInLocaleSeNecessario("CondizioniContrattuali_Clausole.htm", true);//carichiamo le condizioni contrattuali
            engine2.load("file:///" + myFunctions.getPathTmp() + "CondizioniContrattuali_Clausole.htm");
        }catch (Exception ex){
            engine2.loadContent("Impossibile caricare il file CondizioniContrattuali_Clausole.htm");
        }

        Button btnApprovo2 = new Button("Approvo");
        btnApprovo2.getStyleClass().add("buttonConferma");
        btnApprovo2.setCursor(Cursor.HAND);
        // The second pair stays disabled until the first Approvo, making approval a two-step
        // action.
        btnApprovo2.setDisable(true);
        Button btnNonApprovo2 = new Button("Non approvo");
        btnNonApprovo2.getStyleClass().add("buttonConferma");
        btnNonApprovo2.setCursor(Cursor.HAND);
        btnNonApprovo2.setDisable(true);

        // The first Approvo enables the second pair. The first Non approvo clears the stored id
        // and asks to exit.
        btnApprovo1.setOnAction((ActionEvent event) -> disableButtons(btnApprovo1, btnNonApprovo1, btnApprovo2, btnNonApprovo2, event));
        
        btnNonApprovo1.setOnAction((ActionEvent event) -> declineTermsAndExit(event));

        // The second Approvo stores the id and closes. The second Non approvo clears it and asks
        // to exit. If the exit is declined, the id stays cleared and the window stays open.
        btnApprovo2.setOnAction((ActionEvent event) -> acceptTerms(condizioniInUso, event));

        btnNonApprovo2.setOnAction((ActionEvent event) -> declineTerms(event));
        
        HBox hboxPulsanti2 = new HBox();
        hboxPulsanti2.setSpacing(10);
        hboxPulsanti2.setPadding(new Insets(0, 0, 0, 0));
        hboxPulsanti2.setAlignment(Pos.BOTTOM_RIGHT);
        hboxPulsanti2.getChildren().addAll(btnApprovo2, btnNonApprovo2);
        
        VBox vboxCondizioniUso = new VBox();
        vboxCondizioniUso.setSpacing(10);
        vboxCondizioniUso.setPadding(new Insets(10, 10, 10, 10));
        vboxCondizioniUso.getChildren().addAll(lblTitleApp, view1, hboxPulsanti1, view2, hboxPulsanti2);
         
        //Restituiamo il controllo VBox generato col popup per le condizioni d'uso.
        return vboxCondizioniUso;
    }

	private VBox createWindowConfigProxy() {
		// Pre-filled from stored values. The four fields are editable only while the box is
		// ticked.
		CheckBox chkUsaProxy = new CheckBox("Utilizza un server proxy per la connessione Internet");
		chkUsaProxy.setCursor(Cursor.HAND);
		chkUsaProxy.setSelected(myFunctions.getProxyAbilitato());
		chkUsaProxy.selectedProperty().addListener(
			(ObservableValue<? extends Boolean> ov,
			Boolean old_val, Boolean new_val) -> {
			tbProxyIndirizzoIP.setDisable(!chkUsaProxy.isSelected());
			tbProxyPorta.setDisable(!chkUsaProxy.isSelected());
			tbProxyUsername.setDisable(!chkUsaProxy.isSelected());
			tbProxyPassword.setDisable(!chkUsaProxy.isSelected());
		});

		Label lbParametriProxy = new Label("PARAMETRI SERVER PROXY");

		Label lbIndirizzoIP = new Label("Indirizzo IP:");
		lbIndirizzoIP.setMinWidth(80);
		tbProxyIndirizzoIP = new TextField();
		tbProxyIndirizzoIP.getStyleClass().add("text-field-proxy");
		tbProxyIndirizzoIP.setText(myFunctions.getProxyIndirizzoIP());
		HBox hboxIndirizzoIP = new HBox();
		hboxIndirizzoIP.getChildren().addAll(lbIndirizzoIP, tbProxyIndirizzoIP);

		Label lbPorta = new Label("Porta:");
		lbPorta.setMinWidth(80);
		tbProxyPorta = new TextField();
		tbProxyPorta.getStyleClass().add("text-field-proxy");
		tbProxyPorta.setText(myFunctions.getProxyPorta());
		HBox hboxPorta = new HBox();
		hboxPorta.getChildren().addAll(lbPorta, tbProxyPorta);

		Label lbUsername = new Label("Username:");
		lbUsername.setMinWidth(80);
		tbProxyUsername = new TextField();
		tbProxyUsername.getStyleClass().add("text-field-proxy");
		tbProxyUsername.setText(myFunctions.getProxyUsername());
		HBox hboxUsername = new HBox();
		hboxUsername.getChildren().addAll(lbUsername, tbProxyUsername);

		Label lbPassword = new Label("Password:");
		lbPassword.setMinWidth(80);
		tbProxyPassword = new PasswordField();
		tbProxyPassword.getStyleClass().add("text-field-proxy");
		tbProxyPassword.setText(myFunctions.getProxyPassword());
		HBox hboxPassword = new HBox();
		hboxPassword.getChildren().addAll(lbPassword, tbProxyPassword);

		Button btnConferma = new Button("Conferma");
		btnConferma.getStyleClass().add("buttonConferma");
		btnConferma.setCursor(Cursor.HAND);
		// Conferma stores the values and closes. Annulla only closes, discarding edits.
		btnConferma.setOnAction(
			(ActionEvent event) -> {
				saveProxyConfig(chkUsaProxy, event);
		});

		Button btnAnnulla = new Button("Annulla");
		btnAnnulla.getStyleClass().add("buttonConferma");
		btnAnnulla.setCursor(Cursor.HAND);
		btnAnnulla.setOnAction(
			(ActionEvent event) -> {
				closeProxyConfig(event);
		});

		HBox hboxPulsanti = new HBox();
		hboxPulsanti.setSpacing(20);
		hboxPulsanti.setAlignment(Pos.CENTER);
		hboxPulsanti.setPadding(new Insets(20, 0, 0, 0));
		hboxPulsanti.getChildren().addAll(btnConferma, btnAnnulla);

		VBox vboxConfigProxy = new VBox();
		vboxConfigProxy.setSpacing(10);
		vboxConfigProxy.setPadding(new Insets(10, 10, 10, 10));
		vboxConfigProxy.getChildren().addAll(chkUsaProxy, lbParametriProxy, hboxIndirizzoIP, hboxPorta, hboxUsername, hboxPassword, hboxPulsanti);

		// Sets the initial enabled state, since the listener above fires only on changes.
		tbProxyIndirizzoIP.setDisable(!chkUsaProxy.isSelected());
		tbProxyPorta.setDisable(!chkUsaProxy.isSelected());
		tbProxyUsername.setDisable(!chkUsaProxy.isSelected());
		tbProxyPassword.setDisable(!chkUsaProxy.isSelected());

		return vboxConfigProxy;
	}


	/**
	 * Writes the attachment to the temp folder and shows it: PDF through a viewer page copied from
	 * resources, jpg, png and bmp directly, and any other format as a message.
	 */
	private void CaricaAllegatoInAnteprima(Attachments allegato) {
		String nomeNormalizzato;
		String nomeFileAllegato;
		String htmlMsg = "<b>Anteprima non disponibile</b><br>";
		Boolean bErroreAnteprima = false;

		//salvataggio file in directory temporanea...
		nomeNormalizzato = myFunctions.NormalizzaNomeFile(allegato.getNome());
		nomeFileAllegato = (myFunctions.getPathTmp()+nomeNormalizzato).replace("\\", "//");
		
		// If the normalized name cannot be written, the catch retries under a generated name.
		// A malformed Base64 payload (IllegalArgumentException) fails both tries and ends in the
		// error page.
		try (FileOutputStream fos = new FileOutputStream(nomeFileAllegato)) {
			byte[] decoder = Base64.getMimeDecoder().decode(allegato.getAttachment());
			fos.write(decoder);
		} catch (IOException | IllegalArgumentException ex) {
			//se l'allegato non ha un nome valido, salvo l'allegato con un nome standard
			nomeNormalizzato = "allegato_" + Integer.toString(allegato.hashCode());
			if (allegato.getFormato() != null) {
				nomeNormalizzato = nomeNormalizzato.concat("." + allegato.getFormato());
			}
			nomeFileAllegato = (myFunctions.getPathTmp()+nomeNormalizzato).replace("\\", "//");
			try (FileOutputStream fos = new FileOutputStream(nomeFileAllegato)) {
				byte[] decoder = Base64.getMimeDecoder().decode(allegato.getAttachment());
				fos.write(decoder);				
			} catch (IOException | IllegalArgumentException ex2) {
				//errore durante il salvataggio dell'allegato nella cartella temporanea
				htmlMsg += "Errore durante il salvataggio dell'allegato nella cartella temporanea.<br>";
				bErroreAnteprima = true;
				nomeFileAllegato = "";
			}			
		}
		
		// Format choice: the attachment's format when set, else the saved file's extension, else
		// pdf. "scan.PNG" with no format gives "PNG", which the image branch accepts.
		String strFormatoAllegato = "pdf";
		if (allegato.getFormato() != null) {
			strFormatoAllegato = allegato.getFormato();
		} else {
			String ext = FilenameUtils.getExtension(nomeFileAllegato);
			if ( (ext != null) && (ext.length() > 0) ) {
				strFormatoAllegato = ext;
			}
		}

		//preparo la visualizzazione in anteprima in webEngineAnteprima
		webEngineAnteprima.loadContent("");
		if (strFormatoAllegato.equalsIgnoreCase("pdf")) {
			ClassLoader classLoader = getClass().getClassLoader();

			//creo i files della directory viewer...
			File fileViewerHtml = new File(myFunctions.getPathTmp()+"viewer/viewer.html");
			File fileViewerOrigJs = new File(myFunctions.getPathTmp()+"viewer/viewer.orig.js");
			File fileViewerJs = new File(myFunctions.getPathTmp()+"viewer/viewer.js");
			File filePdfJs = new File(myFunctions.getPathTmp()+"viewer/pdf.js");
			File filePdfWorkerJs = new File(myFunctions.getPathTmp()+"viewer/pdf.worker.js");

			// Copies every viewer file on each PDF preview. A missing resource ends in the error
			// page.
			try {
				FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/viewer.html"), fileViewerHtml);
				FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/viewer.orig.js"), fileViewerOrigJs);
				FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/viewer.js"), fileViewerJs);
				FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/pdf.js"), filePdfJs);
				FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/pdf.worker.js"), filePdfWorkerJs);
			} catch (Exception ex) {
				htmlMsg += "Errore files viewer mancanti.<br>";
				bErroreAnteprima = true;
			}

			//valorizzo il tag contenente il nome del file PDF
			if (bErroreAnteprima == false) {
				try {
					String totalStr = "";
					try (FileReader fr = new FileReader(fileViewerOrigJs.getAbsolutePath());
							BufferedReader br = new BufferedReader(fr)) {
						String s;
						while((s = br.readLine()) != null) {
							totalStr += s + System.lineSeparator();
						}
						br.close();
					}
					// viewer.orig.js stays untouched. The placeholder is replaced with the
					// attachment's file URL and the result written to viewer.js, which viewer.html
					// loads.
					totalStr = totalStr.replaceAll("INSERIRE_QUI_IL_NOME_FILE_PDF", "file:///"+nomeFileAllegato);
					try (FileWriter fw = new FileWriter(fileViewerJs.getAbsolutePath())) {
						fw.write(totalStr);
						fw.close();
					}
				} catch (IOException ex) {
					htmlMsg += "Errore durante la valorizzazione del tag contenente il nome del file PDF.<br>";
					bErroreAnteprima = true;
				}
			}

			if (bErroreAnteprima == false) {
				try {
					webEngineAnteprima.load("file:///"+fileViewerHtml.getAbsolutePath());					
				} catch (Exception e) {
					htmlMsg += "Errore durante il caricamento del file da visualizzare.<br>";
					bErroreAnteprima = true;
				}
			}
		} else if (strFormatoAllegato.equalsIgnoreCase("jpg") || strFormatoAllegato.equalsIgnoreCase("png") || strFormatoAllegato.equalsIgnoreCase("bmp")) {
			try {
				webEngineAnteprima.load("file:///"+nomeFileAllegato);
			} catch (Exception e) {
				htmlMsg += "Errore durante il caricamento del file da visualizzare.<br>";
				bErroreAnteprima = true;
			}
		} else {
			htmlMsg += "Formato del file " + strFormatoAllegato + " non supportato.";
			bErroreAnteprima = true;
		}
		// Any collected error replaces the view with the accumulated messages.
		if (bErroreAnteprima == true) {
			webEngineAnteprima.loadContent(htmlMsg);
		}
	}


	/**
	 * Builds and shows the splash: logo, progress bar, animation and a progress label that
	 * onLoadingStarted binds to the task.
	 */
	private void Loader() {
		ImageView imgLoader = new ImageView(new Image(this.getClass().getResource("res/loghi/logo.png").toString()));
		ImageView imgLoading = new ImageView(new Image(this.getClass().getResource("res/loadingSplash.gif").toString()));
		VBox vBoxLoader = new VBox();
		vBoxLoader.setSpacing(10);
		labelProgress.setAlignment(Pos.CENTER);
		labelProgress.setTextAlignment(TextAlignment.CENTER);
		labelProgress.setFont(customFont);
		labelProgress.setPrefWidth(380);
		// A new bar each time, so the one bound by onLoadingStarted is the one on screen.
		pProgress = new ProgressBar();
		pProgress.setPrefWidth(360);
		vBoxLoader.setAlignment(Pos.CENTER);
		vBoxLoader.getChildren().addAll(imgLoader, pProgress, imgLoading, labelProgress);

		VBox.setVgrow(labelProgress, Priority.ALWAYS);

		loaderLayout = new VBox();
		loaderLayout.getChildren().addAll(vBoxLoader);
		loaderLayout.setStyle("-fx-padding: 8; -fx-background-color: #CEE3ED; -fx-background-radius: 1em;"
                + "-fx-border-width: 1.5; -fx-border-radius: 1em;"
                + "-fx-border-color: linear-gradient(to bottom, #2EAFEB, derive(#2EAFEB, 50%));");
		loaderLayout.getStylesheets().add(this.getClass().getResource("res/ControlStyle.css").toExternalForm());		
		Scene splashScene = new Scene(loaderLayout, Color.TRANSPARENT);

		pProgress.progressProperty().unbind();
		// The bar starts full until the task's progress is bound.
		pProgress.setProgress(1);

		loaderStage = new Stage();
		loaderStage.setTitle("AssoInvoice");
		loaderStage.getIcons().add(new Image(this.getClass().getResource("res/icon.png").toString()));
		loaderStage.setScene(splashScene);
		loaderStage.setResizable(false);
		loaderStage.setMaximized(false);
		loaderStage.setIconified(false);		
		loaderStage.resizableProperty().setValue(Boolean.FALSE);
		loaderStage.centerOnScreen();
		// initStyle must be called before the stage is first shown, which happens at the end of
		// this method.
		loaderStage.initStyle(StageStyle.TRANSPARENT);
		loaderStage.getScene().setCursor(Cursor.NONE);
		loaderStage.setAlwaysOnTop(true);
		loaderStage.show();
		// The cursor switches from none to wait after the splash appears.
		Platform.runLater(()->{
			splashScene.setCursor(Cursor.WAIT);
		});		
	}

	
	private void RicaricaFatturaCorrente() {
		// Transforms the selected invoice again with the active stylesheet and reloads the
		// preview.
		if (listViewFatture.getSelectionModel().getSelectedItem() != null) {
			Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
			if (fattura != null) {
				String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()), fattura.getNomeFileSorgenteSuDisco());
				previewFiles(returnFilename);
			}
		}
	}


	private void onInvoiceSelected(ObservableValue<? extends Invoice> observable, Invoice oldInvoice, Invoice newInvoice) {
		String metadatiCedentePrestatore = "";

		// Runs on every change of the focused selected invoice.
		if (listViewFatture.getSelectionModel().getSelectedItem() != null) {
			contextMenuApp.hide();
			// With several invoices selected, the single-invoice buttons are disabled and batch
			// print is enabled at the end. With one selected, the reverse.
			btnExportFile.setDisable((listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false));
			btnPrintFile.setDisable((listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false));
			btnVerifySign.setDisable((listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false));

			Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
			if (fattura != null) {
				// The verify button keeps the multi-selection rule and is enabled only when the
				// focused invoice is a .p7m, a .tsd or carries an X509 certificate.
				btnVerifySign.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size() > 1 || !(fattura.getPathOriginale().toLowerCase().endsWith(".p7m") || fattura.getPathOriginale().toLowerCase().endsWith(".tsd") || fattura.getIsX509Certificate()));
				// Header text: "Alpha Beta" with Piva "0123" and no PEC gives "Alpha Beta (0123)".
				// A PEC address is added after " - " inside the brackets, and an empty Piva shows
				// "...".
				String piva = (fattura.getPivaCedentePrestatore().isEmpty() ? "..." : fattura.getPivaCedentePrestatore());
				String cedentePrestatore = (fattura.getCedentePrestatore().isEmpty() ? "Non impostato" : fattura.getCedentePrestatore());
				if ((fattura.getPECDestinatario() == null) || (fattura.getPECDestinatario().isEmpty())) {
					metadatiCedentePrestatore = " (" + piva + ")";
				} else {
					metadatiCedentePrestatore = " (" + piva +  " - " + fattura.getPECDestinatario() + ")";
				}
				lblTitleCedentePrestatore.setText(cedentePrestatore + metadatiCedentePrestatore);
				lblTitleCedentePrestatore.setTooltip(new Tooltip(cedentePrestatore + metadatiCedentePrestatore));
				lblNomeFileSuDisco.setText(myFunctions.NascondiDirDefault(fattura.getNomeFileSorgenteSuDisco()));

				// Transforms the XML with the active stylesheet and loads the resulting HTML into
				// the preview.
				String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()), fattura.getNomeFileSorgenteSuDisco());
				previewFiles(returnFilename);
			} else {
				myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
			}
		} else {
			// No selection: buttons off, header reset and preview emptied.
			btnExportFile.setDisable(true);
			btnPrintFile.setDisable(true);
			btnVerifySign.setDisable(true);

			lblTitleCedentePrestatore.setText("Cedente prestatore...");

			lblTitleCedentePrestatore.setTooltip(new Tooltip(""));
			lblNomeFileSuDisco.setText("...");
			engine.loadContent("");
		}
		btnPrint.setDisable((listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? false : true));
	}


    /**
     * Transforms the selected invoice, proposes the HTML file name and copies the file to the
     * chosen place. Cancelling the dialog does nothing.
     */
    private void exportInvoiceHtml(ActionEvent event) {
        Invoice fattura= listViewFatture.getSelectionModel().getSelectedItem();
        if(fattura!=null) {
        String returnFilename= myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()),fattura.getNomeFileSorgenteSuDisco());

            FileChooser fileChooser = new FileChooser();
            fileChooser.setInitialFileName(Paths.get(returnFilename).getFileName().toString());
            //Set extension filter
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("HTML", "*.html");
            fileChooser.getExtensionFilters().add(extFilter);
            File fileDest = fileChooser.showSaveDialog(mainStage);
            if (fileDest != null) {
                try{
                    // copyFile replaces an existing destination file.
                    org.apache.commons.io.FileUtils.copyFile(new File(returnFilename), fileDest);
                    myFunctions.notifier("Esportazione", "Esportazione avvenuta correttamente!", Alert.AlertType.NONE,3000);
                }catch (Exception e) {
                    myFunctions.notifier("Attenzione", "Esportazione avvenuta con errori!\nVerificare il documento o il path di destinazione", Alert.AlertType.WARNING, 3000);
                }
            }
        } else {
            myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING,1500);
        }
    }


    /**
     * Prints a single transformed invoice through the same print popover as batch print, anchored
     * to btnPrintFile.
     */
    private void printInvoice(ActionEvent event) {
        Invoice fattura= listViewFatture.getSelectionModel().getSelectedItem();
        if(fattura!=null) {
            String returnFilename= myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()),fattura.getNomeFileSorgenteSuDisco());
            List<String> files=new ArrayList<>();
            files.add(returnFilename);
            PrintDocument(btnPrintFile, files);
        } else {
            myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING,1500);
        }
    }


    private void verifyInvoiceSign(ActionEvent event) {
        Invoice fattura= listViewFatture.getSelectionModel().getSelectedItem();
        if(fattura!=null) {
            // Checks the original file (.p7m, .tsd or a certified XML), not the extracted XML.
            VerifySignMark(btnVerifySign, fattura.getPathOriginale());
        } else {
            myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING,1500);
        }
    }


    private void resetSliderValue(ActionEvent event) {
        // 1 means 100%, through the slider binding.
        slider.setValue(1);
    }


    private void onWindowClose(WindowEvent event) {
        // Delegates to exit, which consumes the close request when the user declines.
        exit(event);
    }


    private void onFeedLoaded(WorkerStateEvent e)
    {
        // Replaces the loading animation with the empty-feed label and shows every loaded item
        // until a search narrows them.
        listViewFeed.setPlaceholder(lblNoFeedFound);
        listFilterFeed= new FilteredList<>(FXCollections.observableList(listFeed),FeedMessage -> true);
        listViewFeed.setItems(listFilterFeed);
    }


    private static  Void saveMessageMoreFilesOption(Boolean optOut)
    {
            // Stores the opt-out state. true saves Never, which makes Loading skip the 10000-file
            // question, and false saves Always.
            settings.put("optMessageMoreFiles",optOut?"Never":"Always");
            return null;
    }




    private void onLoadingStarted(Task<Boolean> task,WorkerStateEvent e)
    {
        // Binds the splash label and bar to the task and locks the window while it runs.
        Platform.runLater(() -> sceneMain.setCursor(Cursor.WAIT));
        labelProgress.textProperty().bind(task.messageProperty());
        pProgress.progressProperty().bind(task.progressProperty());
        DisableControl(true);
    }

    private void onLoadingSucceeded(Task<Boolean> task,File file,WorkerStateEvent e)
    {
        // Closes the splash, unlocks the window, builds the lists and reports the result on the FX
        // thread.
        Platform.runLater(() -> sceneMain.setCursor(Cursor.DEFAULT));
        labelProgress.textProperty().bind(task.messageProperty());
        pProgress.progressProperty().unbind();
        pProgress.setProgress(1f);
        loaderStage.close();
        DisableControl(false);
        mainStage.setTitle("AssoInvoice");
        BuildListView();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The year tabs are rebuilt after this handler, from the freshly loaded invoices.
                CaricaAnniFatture();
            }
        });
        myFunctions.Logga("Loading fatture terminato");
        myFunctions.Logga("   listFatture.size="+listFatture.size());
        myFunctions.Logga("   errorLoading="+errorLoading);

        // One failure gives the singular message, and 3 give "3 documenti non sono stati
        // importati…".
        if (errorLoading>0) {
            String strMsg="Un documento non è stato importato per errori durante l'elaborazione!";
            if(errorLoading>1) {
                strMsg=String.format("%d documenti non sono stati importati per errori durante l'elaborazione!",errorLoading);
            }
            myFunctions.notifier("Attenzione", strMsg, Alert.AlertType.WARNING, 5000);
        }


        // Warns when no stylesheet is active.
        if (myFunctions.getStyleSheetsFatt() == null) {
            myFunctions.notifier("Attenzione", "Non è stato associato un foglio di stile!\nControllare le impostazioni!",
                    Alert.AlertType.WARNING, 5000);
        }

        if (listFatture.size()>0) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // Row 0 of each side list is its synthetic all row, which sorts first. The
                    // invoice list therefore starts unfiltered by supplier or customer.
                    listViewCedentePrestatore.getSelectionModel().select(0);
                    listViewCessionarioCommittente.getSelectionModel().select(0);
                    listViewFatture.getSelectionModel().select(0);
                }
            });


            // Stores and shows the folder only when the load found invoices.
            settings.put("directoryDefault", file.getAbsolutePath());
            labelNomeDirectory.setText(file.getAbsolutePath());
            labelNomeDirectory.setFont(Font.font("Arial", FontWeight.BOLD, 12));
            labelNomeDirectory.setTextFill(colAzzurro);
        } else {
            myFunctions.notifier("Attenzione", "Nessuna fattura elettronica trovata!\nCambiare la directory di lavoro.", Alert.AlertType.WARNING, 2500);
        }

    }



    private void showSettingsPopOver(ActionEvent ae) {
        Label lblSettings= new Label("Seleziona la cartella di lavoro contenente le fatture elettroniche da consultare\n"
                + "ed il foglio di stile desiderato per poterle visualizzare.");
        lblSettings.setFont(Font.font("Arial",12));
        // First tutorial step: points at the settings button to explain the folder and stylesheet
        // choice.
        popOverDirectory= Functions.popover(btnSettings, PopOver.ArrowLocation.TOP_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/1.png").toString())),lblSettings),false,false);
    }


    /**
     * Each step hides the previous popover and shows the next one, marked by its numbered image,
     * beside the control it explains.
     */
    private void showYearsPopOver(ActionEvent ae) {
        popOverDirectory.hide();
        Label lblYears= new Label("Seleziona l'anno desiderato");
        lblYears.setFont(Font.font("Arial",12));
        popOverTabYears= Functions.popover(tabPaneYears, PopOver.ArrowLocation.TOP_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/2.png").toString())),lblYears),false,false);
    }


    /**
     * Month tabs step, shown below the tab pane.
     */
    private void showMonthPopOver(ActionEvent ae) {
        popOverTabYears.hide();
        Label lblMonth= new Label("Seleziona il mese desiderato");
        lblMonth.setFont(Font.font("Arial",12));
        popOverTabMonth= Functions.popover(tabPaneMonths, PopOver.ArrowLocation.TOP_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/3.png").toString())),lblMonth),false,false);
    }


    /**
     * Supplier list step, with the arrow at the bottom left.
     */
    private void showCedentePopOver(ActionEvent ae) {
        popOverTabMonth.hide();
        Label lblListCedentePrestatore= new Label("Seleziona il Cedente Prestatore");
        lblListCedentePrestatore.setFont(Font.font("Arial",12));
        popOverCedentePrestatore= Functions.popover(listViewCedentePrestatore, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/4.png").toString())),lblListCedentePrestatore),false,false);
    }


    /**
     * Customer list step.
     */
    private void showCessionarioPopOver(ActionEvent ae) {
        popOverCedentePrestatore.hide();
        Label lblListCessionarioCommitente= new Label("Seleziona il Cessionario Commitente");
        lblListCessionarioCommitente.setFont(Font.font("Arial",12));
        popOverCessionarioCommitente= Functions.popover(listViewCessionarioCommittente, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/5.png").toString())),lblListCessionarioCommitente),false,false);
    }



    /**
     * Invoice list step.
     */
    private void showListFatturePopOver(ActionEvent ae) {
        popOverCessionarioCommitente.hide();
        Label lblListFatture= new Label("Seleziona la fattura desiderata per la consultazione");
        lblListFatture.setFont(Font.font("Arial",12));
        popOverListFatture= Functions.popover(listViewFatture, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/6.png").toString())),lblListFatture),false,false);
    }


    /**
     * Batch print step.
     */
    private void showPrintAllPopOver(ActionEvent ae) {
        popOverListFatture.hide();
        Label lblButtonPrintAll= new Label("Stampa le fatture (Multiselezione)");
        lblButtonPrintAll.setFont(Font.font("Arial",12));
        popOverButtonPrintAll= Functions.popover(btnPrint, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/7.png").toString())),lblButtonPrintAll),false,false);
    }



    /**
     * View selector step.
     */
    private void showStylePopOver(ActionEvent ae) {
        popOverButtonPrintAll.hide();
        Label lblButtonCompletaSemplificata= new Label("Selezionare il tipo di visualizzazione");
        lblButtonCompletaSemplificata.setFont(Font.font("Arial",12));
        popOverButtonCompletaSemplificata= Functions.popover(comboBoxStileFattura, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/8.png").toString())),lblButtonCompletaSemplificata),false,false);
    }


    /**
     * Export button step, with the arrow at the bottom right.
     */
    private void showExportPopOver(ActionEvent ae) {
        popOverButtonCompletaSemplificata.hide();
        Label lblButtonExport= new Label("Esporta la fattura");
        lblButtonExport.setFont(Font.font("Arial",12));
        popOverButtonExport= Functions.popover(btnExportFile, PopOver.ArrowLocation.BOTTOM_RIGHT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/9.png").toString())),lblButtonExport),false,false);
    }


    /**
     * Print button step.
     */
    private void showPrintPopOver(ActionEvent ae) {
        popOverButtonExport.hide();
        Label lblButtonPrint= new Label("Stampa la fattura");
        lblButtonPrint.setFont(Font.font("Arial",12));
        popOverButtonPrint= Functions.popover(btnPrintFile, PopOver.ArrowLocation.TOP_RIGHT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/10.png").toString())),lblButtonPrint),false,false);
    }


    /**
     * Signature button step. timelineEnd hides it 2 s later.
     */
    private void showSignMarkPopOver(ActionEvent ae) {
        popOverButtonPrint.hide();
        Label lblButtonSingMark= new Label("Verifica la firma digitale");
        lblButtonSingMark.setFont(Font.font("Arial",12));
        popOverButtonSignMark= Functions.popover(btnVerifySign, PopOver.ArrowLocation.RIGHT_TOP, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/11.png").toString())),lblButtonSingMark),false,false);
    }


    /**
     * The last step ends the tutorial the way CloseTutorial does, without stopping timelines,
     * since all have fired by now.
     */
    private void hideSignMarkPopOver(ActionEvent ae) {
        popOverButtonSignMark.hide();
        DisableControl(false);
        hboxHeader.getChildren().remove(hboxCloseTutorial);
    }


    private void printSelected(TextField textCopies, List<String> files, ComboBox<Printer> comboBoxPrinters, ToggleGroup groupLayout, ActionEvent event) {
        // Printing starts only with a printer and at least one copy. Otherwise it silently does
        // nothing.
        if (comboBoxPrinters.getValue() != null && Integer.valueOf(textCopies.getText()) >= 1) {
            // Integer.valueOf cannot throw here, because the formatter keeps 1 to 999 digits in
            // the field.
            sceneMain.setCursor(Cursor.WAIT);
            Task<Void> task = new Task<Void>() {
                @Override
                public Void call() {
                    // A printing error is caught, so the task still succeeds, and onPrintFinished
                    // resets the cursor and hides the popover after the warning.
                    try {
                        myFunctions.printFile(files, 0, comboBoxPrinters.getValue(), Integer.valueOf(textCopies.getText()), (PageOrientation) groupLayout.getSelectedToggle().getUserData());
                    } catch (Exception e) {
                        Platform.runLater(() -> {
                            sceneMain.setCursor(Cursor.DEFAULT);
                            myFunctions.notifier("Attenzione", "Si è verificato un errore durante la procedura di stampa!", Alert.AlertType.WARNING, 1500D);
                        });
                    }
                    return null;
                }

            };

            task.setOnSucceeded((WorkerStateEvent event2) -> onPrintFinished(event2));
            new Thread(task).start();
        }
    }


    private void onPrintFinished(WorkerStateEvent e)
    {
        // Restores the cursor and closes the print popover.
        sceneMain.setCursor(Cursor.DEFAULT);
        popOverPrint.hide();
    }


    private static void disableButtons(Button btnApprovo1, Button btnNonApprovo1, Button btnApprovo2, Button btnNonApprovo2, ActionEvent event) {
        // First approval step: locks the first pair and enables the second.
        btnApprovo1.setDisable(true);
        btnNonApprovo1.setDisable(true);
        btnApprovo2.setDisable(false);
        btnNonApprovo2.setDisable(false);
    }


    private void declineTermsAndExit(ActionEvent event) {
        // Clears the stored terms id, then asks to exit.
        myFunctions.setCondizioniUso("");
        exit(event);
    }




    private void acceptTerms(String condizioniInUso, ActionEvent event) {
        // Stores the accepted id, so start skips the window next time, and closes it, which
        // releases showAndWait.
        myFunctions.setCondizioniUso(condizioniInUso);
        popupCondizioniUso.close();
    }


    private void declineTerms(ActionEvent event) {
        // Same as declining in the first step.
        myFunctions.setCondizioniUso("");
        exit(event);
    }


    private void saveProxyConfig(CheckBox checkBox, ActionEvent event) {
        // Writes the five proxy values through myFunctions and closes the popover.
        myFunctions.setProxyAbilitato(checkBox.isSelected());
        myFunctions.setProxyIndirizzoIP(tbProxyIndirizzoIP.getText());
        myFunctions.setProxyPorta(tbProxyPorta.getText());
        myFunctions.setProxyUsername(tbProxyUsername.getText());
        myFunctions.setProxyPassword(tbProxyPassword.getText());
        popOverConfigProxy.hide();
    }


    private void closeProxyConfig(ActionEvent event) {
        // Discards edits, and the next window reloads the stored values.
        popOverConfigProxy.hide();
    }
}
