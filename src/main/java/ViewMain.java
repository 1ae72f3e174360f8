import entities.Feed;
import entities.Invoice;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import org.controlsfx.control.PopOver;

import utility.Badge;
import utility.Email;
import utility.Functions;
import utility.ReadXML;
import utility.Sign;

/**
 * Every field below is built while the object is constructed, including the Stage objects and the
 * controls, so an instance has to be created on the JavaFX Application Thread once the toolkit is
 * running.
 */
public class ViewMain extends Application {

    private Color colAzzurro = Color.rgb(46, 175, 235);
    /**
     * Field initializers run top to bottom, and sceneMain uses this colour as its fill, so this
     * declaration has to stay above sceneMain.
     */
    private Color colAzzurroTenue = Color.rgb(206, 227, 237);
    private Color colAzzurroScuro = Color.rgb(12, 132, 186); // rgb(12, 132, 186)
    /**
     * The web view and its engine are static, so they are shared by all instances of this class
     * rather than owned by one.
     */
    private static WebView webView;
    private static WebEngine engine;
    private Functions myFunctions;
    private ReadXML readXML = new ReadXML();
    private Email email;
    private Sign sign = new Sign();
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
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so this field and formatDate
     * should be used from only one thread at a time. The pattern gives day/month/four-digit year
     * followed by 24-hour time with seconds.
     */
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
    private ListView<Feed> listViewFeed = new ListView<>(); //questa sar??? la listFiltered
    /**
     * TextField da utilizzare per il filtro della List View degli Ultimi feed
     */
    private TextField textFilterFeed = new TextField();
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

    private File directory;
    private File styleSheets;
    /**
     * This is static, so it is set up once when the class loads and is shared by every instance.
     */
    private static Preferences preferences = Preferences.userRoot();
    /**
     * This is the node "/settings" directly under the current user's preference root. Values
     * written here persist between runs.
     */
    private static Preferences settings = preferences.node("settings");
    private Label labelNomeDirectory = new Label("(Nessuna directory selezionata)");
    private Label labelNomeStyleSheets = new Label("(Nessun foglio di stile presente)");
    private PopOver popOverSettings = new PopOver();
    private PopOver popOverPrint = new PopOver();
    private PopOver popOverVerifySign = new PopOver();
    private PopOver popOverAbout = new PopOver();
    private PopOver popOverGuide = new PopOver();
    private PopOver popOverAnteprimaAllegato = new PopOver();
    private PopOver popOverConfigProxy = new PopOver();
    private VBox vboxPreview = new VBox();
    /**
     * The range runs from 0.5 to 1.5 and starts at 1.0, the midpoint.
     */
    private Slider slider = new Slider(0.5, 1.5, 1.0); //valore MIN--->MAX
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
     * These timelines stay null after construction, so each must be assigned before it is played
     * or stopped.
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
    private HBox hboxCloseTutorial = new HBox();
    private Button closeTutorial = new Button();
    //Elementi per lo SPLASH
    private Stage loaderStage;
    private static final int SPLASH_WIDTH = 400;
    /**
     * getResource returns null when the file is absent, so toExternalForm then throws and
     * construction fails. The same font file is loaded three times, at sizes 16, 18 and 18.
     */
    private Font customFont = Font.loadFont(this.getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 16);
    
    private Pane loaderLayout;
    private Label labelProgress = new Label(); //label
    private ProgressBar pProgress = new ProgressBar();
    private HBox hboxHeader = new HBox();
    private Font customFontMittente = Font.loadFont(this.getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18);
    private Font customFontTitle = Font.loadFont(this.getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18);
    private ContextMenu contextMenuApp = new ContextMenu();
    //--------------------
    private SplitPane splitPaneMain = new SplitPane();
    private SplitPane splitPaneGlobal = new SplitPane();
    /**
     * This class declares no package, so the relative path "res/print.png" resolves from the
     * classpath root, the same as the "/res/..." paths used for the fonts. Placing the class in a
     * package would make these relative paths look inside that package instead.
     */
    private Button btnPrint = new Button("", new ImageView(new Image(this.getClass().getResource("res/print.png").toString())));
    private Stage mainStage = new Stage();
    private Label lblTitleCedentePrestatore = new Label("Cedente prestatore...");
    private Label lblNomeFileSuDisco = new Label("...");
    private Button btnExportFile = new Button("", new ImageView(new Image(this.getClass().getResource("res/download.png").toString())));
    private Button btnPrintFile = new Button("", new ImageView(new Image(this.getClass().getResource("res/print.png").toString())));
    private Button btnVerifySign = new Button("", new ImageView(new Image(this.getClass().getResource("res/verifySign.png").toString())));
    int errorLoading = 0; //codici di errore
    //WebView e WebEngine per l'anteprima dell'allegato
    private WebView browserAnteprima;
    private WebEngine webEngineAnteprima;
    private ComboBox comboBoxStileFattura;
    private TextField tbProxyIndirizzoIP;
    private TextField tbProxyPorta;
    private TextField tbProxyUsername;
    private PasswordField tbProxyPassword;
    //Combobox per visualizzare le fatture contrassegnate
    private ComboBox comboBoxContrassegnate;
    /**
     * This list stays null after construction, so it must be assigned before it is read.
     */
    private List<String> _listFattureContrassegnate;
    /**
     * Memorizziamo l'anno e il mese selezionati
     */
    private int selectedYear = 0;
    private int selectedMonth = 0;
    /*
     * Stage per le condizioni d'uso
     */
    Stage popupCondizioniUso = new Stage();

    /**
     * This body runs after all field initializers, so myFunctions is still null while they
     * execute.
     */
    public ViewMain(Functions functions){
        myFunctions = functions;
    }
    
    /**
     * Application.launch does not return until the application exits, and it may be called only
     * once per JVM.
     */
    public static void main(String[] args){
        launch(args);
    }
}
