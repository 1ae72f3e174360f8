import entities.Feed;
import entities.Invoice;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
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
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import net.lingala.zip4j.core.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.controlsfx.control.PopOver;

import utility.Badge;
import utility.DesktopApi;
import utility.Functions;
import utility.ZoomingPane;

/**
 * Main window of the application. start() builds the whole scene: the supplier and customer lists
 * on the left, the invoice list with year and month tabs, the HTML preview with zoom, the settings
 * popover and the right-click menu. It then restores the stylesheet and working folder from the
 * preferences.
 */
public class ViewMain extends Application {

    private Color colAzzurro = Color.rgb(46, 175, 235);
    private Color colAzzurroScuro = Color.rgb(12, 132, 186);
   
    private static WebView webView = null;
    private static WebEngine engine ;
    private Functions myFunctions;
    
    private static String applicationVersion;
    private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);
    private VBox vboxMain = new VBox();
    /**
     * Pattern used only by the feed filter, so typed text is matched against dates written as
     * day/month/year. SimpleDateFormat is not thread-safe; every use shown here is on the JavaFX
     * thread.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
    
    //gestione Contatti
    private ListView<Invoice> listViewCedentePrestatore = new ListView<>();
    private TextField textFilterCedentePrestatore = new TextField();
    private ListView<Invoice> listViewCessionarioCommittente = new ListView<>();
    private TextField textFilterCessionarioCommittente = new TextField();
    private ListView<Invoice> listViewFatture = new ListView<>();
    private TextField textFilterFatture = new TextField();
    /**
     * The print task declares a local list with the same name, so it never reads this field.
     */
    private final List<Invoice> listFatture = new ArrayList<>();
    private FilteredList<Invoice> listFilterCedentePrestatore;
    private FilteredList<Invoice> listFilterCessionarioCommittente;
    /**
     * These filtered lists are null until the invoices are loaded. Every listener that uses them
     * checks for null first.
     */
    private FilteredList<Invoice> listFilterFatture;
    private TabPane tabPaneYears = new TabPane();
    private TabPane tabPaneMonths = new TabPane();
    private Label lblNoInvoicesFound = new Label("(Nessuna fattura presente)");
    private Label lblNoRowsFoundCedentePrestatore = new Label("(Nessun cedente prestatore)");
    private Label lblNoRowsFoundCessionarioCommittente = new Label("(Nessun cessionario committente)");
    
    //gestione Feed
    private FilteredList<Feed> listFilterFeed;
    private ListView<Feed> listViewFeed = new ListView<>();
    private TextField textFilterFeed = new TextField();
    private Label lblNoFeedFound = new Label("(Nessuna notizia trovata)");

    Badge _badgeNumFatture = new Badge();
    
    /**  Bottoni  **/
    private Button btnSettings = new Button();
    private Button btnDirectory = new Button("");
    private Button btnDirectoryRefresh = new Button("");
    private Button btnStyleSheets = new Button("");
    private Button btnStyleSheetsDownload = new Button("");
    private Button btnStyleSheetsConfig = new Button("");
    private Button btnTutorial = new Button("");
    private Button btnGuide = new Button("");
    private Button btnReset = new Button("");
    private Button btnContact = new Button("");
    private Button btnCondizioniUso = new Button("");
    private Button btnAbout = new Button("");
    private Button btnExit = new Button("");

    /** Settaggi **/
    private File directory;
    private File styleSheets;
    /**
     * Every key read or written here lives in this one "settings" node: styleSheetsDefaulPath,
     * styleSheetsDefaulName, directoryDefault and tutorial. The "Defaul" spelling must match
     * exactly wherever a key is read or written, or the value is lost.
     */
    private static Preferences settings = ViewMain.preferences.node("settings");

    
    /** LABELS **/
    private Label labelNomeDirectory = new Label("(Nessuna directory selezionata)");
    private Label labelNomeStyleSheets = new Label("(Nessun foglio di stile presente)");
    
    /** Impostazioni **/
    private PopOver popOverSettings = new PopOver();
    private PopOver popOverAbout = new PopOver();
    
    /** Preview **/
    private VBox vboxPreview = new VBox();
    /**
     * The zoom runs from 0.5 to 1.5 and starts at 1.0, which is 50% to 150% with 100% as the
     * initial value.
     */
    private Slider slider = new Slider(0.5, 1.5, 1.0);
    private HBox hboxCloseTutorial = new HBox();
    private Button closeTutorial = new Button();
    
    private HBox hboxHeader = new HBox();
    /**
     * ViewMain has no package declaration, so resource paths with and without a leading "/"
     * resolve to the same place. Both forms are used in this file.
     */
    private Font customFontMittente = Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18.0);
    private Font customFontTitle = Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18.0);
    
    private ContextMenu contextMenuApp = new ContextMenu();
    
    private SplitPane splitPaneMain = new SplitPane();
    private SplitPane splitPaneGlobal = new SplitPane();
    
    private Button btnPrint = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    
    private Stage mainStage = new Stage();
    
    private Label lblTitleCedentePrestatore = new Label("Cedente prestatore...");
    private Label lblNomeFileSuDisco = new Label("...");
    
    private Button btnExportFile = new Button("", new ImageView(new Image(getClass().getResource("res/download.png").toString())));
    private Button btnPrintFile = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    private Button btnVerifySign = new Button("", new ImageView(new Image(getClass().getResource("res/verifySign.png").toString())));
    /**
     * Raw ComboBox. Its items and listener values are plain Strings.
     */
    private ComboBox comboBoxStileFattura;
    private ComboBox comboBoxContrassegnate;

    /**
     * Names of the source files of the invoices the user has marked. They are loaded once at
     * startup.
     */
    private List<String> _listFattureContrassegnate;
   
    @Override
    public void start(Stage stage) throws Exception {
        // Each numbered "passo" log line marks how far startup got, so a failed launch can be
        // traced in the log.
        myFunctions.Logga("--------------------------------------------------------------------------------");
        myFunctions.Logga("Inizio start ViewMain");

        
        // Carica i nomi dei file di origine delle fatture contrassegnate dall'utente
        _listFattureContrassegnate = myFunctions.CaricaListaContrassegnateDaDisco();
        
        

        mainStage = stage;
        myFunctions.Logga("passo 1");
        
        createMenuOSX();

        myFunctions.Logga("passo 2");
        // The WebView is static, so it is built only the first time start runs and reused after
        // that. If its constructor throws, the exception is only logged.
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
		// The browser's own context menu is disabled here. Right-clicks are handled by
		// contextMenuApp, wired further below.
		webView.setContextMenuEnabled(false);
                myFunctions.Logga("passo 2.5");
		webView.setCache(true);
                myFunctions.Logga("passo 2.6");
		btnPrint.setDisable(true);
                myFunctions.Logga("passo 2.7");
		// The engine is kept in a static field so the load-state listener and the placeholder page
		// share the same instance.
		engine = webView.getEngine();

                myFunctions.Logga("passo 3");
                applicationVersion = myFunctions.getVersion();
		
        labelNomeDirectory.setFont(Font.font("Arial", 12));
        labelNomeDirectory.setMinWidth(200);
        
        labelNomeStyleSheets.setFont(Font.font("Arial",12));
        labelNomeStyleSheets.setMinWidth(200);
		
        myFunctions.Logga("passo 4");
        lblNoRowsFoundCedentePrestatore.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
        lblNoRowsFoundCessionarioCommittente.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
        lblNoInvoicesFound.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
        lblNoFeedFound.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
		listViewCedentePrestatore.setPlaceholder(lblNoRowsFoundCedentePrestatore);
        listViewCessionarioCommittente.setPlaceholder(lblNoRowsFoundCessionarioCommittente);
        listViewFatture.setPlaceholder(lblNoInvoicesFound);
		
        //STAMPA
        lblTitleCedentePrestatore.setAlignment(Pos.CENTER_LEFT);
        lblTitleCedentePrestatore.setFont(customFontMittente);
        lblTitleCedentePrestatore.setWrapText(true);
		
        btnExportFile.setDisable(true);
        btnPrintFile.setDisable(true);
        btnVerifySign.setDisable(true);

        myFunctions.Logga("passo 5");
        listViewFatture.getSelectionModel()
            .selectedItemProperty()
            .addListener((ChangeListener<Invoice>) (obs, oldInvoice, newInvoice) -> {
                _lambda$0(obs, oldInvoice, newInvoice);
                
            });

        // set selection mode to multiple selection
        listViewFatture.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);        
        
        
        // True when the filtered list does not exist yet or has no rows. It is evaluated once at
        // this point, when the list is normally still null.
        BooleanProperty listFattureIsEmpty = new SimpleBooleanProperty(listFilterFatture==null || listFilterFatture.size() <= 0);
        lblNoInvoicesFound.visibleProperty().bind(listFattureIsEmpty);
        
        BooleanProperty listCedentePrestatoreIsEmpty = new SimpleBooleanProperty(listFilterCedentePrestatore==null || listFilterCedentePrestatore.size() <= 0);
        lblNoRowsFoundCedentePrestatore.visibleProperty().bind(listCedentePrestatoreIsEmpty);
        
        BooleanProperty listCessionarioCommitente = new SimpleBooleanProperty(listFilterCessionarioCommittente==null || listFilterCessionarioCommittente.size() <= 0);
        lblNoRowsFoundCessionarioCommittente.visibleProperty().bind(listCessionarioCommitente);
        
        myFunctions.Logga("passo 6");
        // If a stylesheet path is already stored, it is reused, but only if the file still exists.
        // A stored path that no longer exists leaves the label and the stylesheet unchanged, and
        // nothing falls back to the bundled file.
        if (!settings.get("styleSheetsDefaulPath", "").isEmpty()) {
            File styleSheets = new File(settings.get("styleSheetsDefaulPath", ""));
            if (styleSheets.exists()) {
                myFunctions.setStyleSheetsFatt(settings.get("styleSheetsDefaulPath", ""));
                labelNomeStyleSheets.setText(settings.get("styleSheetsDefaulName", ""));
                labelNomeStyleSheets.setFont(Font.font("Arial", FontWeight.BOLD, 12));
                labelNomeStyleSheets.setTextFill(colAzzurro);
            }
        } else {
            // No stylesheet stored yet: the bundled XSL is copied into the temp folder and then
            // recorded as the default.
            InputStream defaultStyleSheets = getClass().getClassLoader().getResourceAsStream("res/fatturapa_v1.2.xsl"); 
            // The path is built by plain concatenation, so the file lands inside the temp folder
            // only if getPathTmp() ends with a separator.
            OutputStream outputStyleSheets = new FileOutputStream(myFunctions.getPathTmp()+"fatturapa_v1.2.xsl"); 
            try { 
                byte[] buf = new byte[1024]; 
                int bytesRead;                 
                // The 1 KB buffer is written out chunk by chunk until read() reports the end of
                // the stream.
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

        // On first run, or after the key was emptied, the folder comes from the setup value.
        if (settings.get("directoryDefault", "").isEmpty()) {
            myFunctions.Logga("directoryDefault isEmpty reimposta a " + myFunctions.getSourceFolderFromSetup(""));
         	settings.put("directoryDefault", myFunctions.getSourceFolderFromSetup(""));
        }
            
        // Checked again because the setup value can itself be empty. Only a non-empty path leads
        // to Loading().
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
                // Each click builds the popover content from scratch. The buttons are fields, so
                // the same instances move into the new boxes. A JavaFX node has only one parent,
                // so adding a button here removes it from the previous box.
                btnSettings.setOnAction(new EventHandler<ActionEvent>() {
			@Override
                    public void handle(ActionEvent e) {
						
                        // The About popover is closed first so the two popovers never show at
                        // once.
                        if (popOverAbout.isShowing())
                            popOverAbout.hide();
			Label lblTitle = new Label("Impostazioni:\n\n");
			lblTitle.setTextFill(colAzzurro);
			lblTitle.setFont(customFontTitle);
				
			Label lblTitleDir = new Label("Seleziona la directory di lavoro:\n\n");
			lblTitleDir.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
                
                HBox hboxDirectory = new HBox();
			hboxDirectory.setSpacing(10);
                        
                    btnDirectoryRefresh.getStyleClass().add("buttonReset");
					btnDirectoryRefresh.setTooltip(new Tooltip("Aggiorna i dati visualizzati"));
                    btnDirectoryRefresh.setCursor(Cursor.HAND);

                    btnDirectory.getStyleClass().add("buttonSettings");
                    btnDirectory.setCursor(Cursor.HAND);
                    // The folder chooser is disabled when the setup says settings are not
                    // editable. If the setup gives no value, it stays enabled.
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
			
					btnStyleSheetsConfig.getStyleClass().add("buttonConfig");
					btnStyleSheetsConfig.setTooltip(new Tooltip("Configurazione connessione Internet"));
					btnStyleSheetsConfig.setCursor(Cursor.HAND);
					btnStyleSheetsConfig.setOnAction(new EventHandler<ActionEvent>() {
						 @Override
						 public void handle(ActionEvent e) {			
								ShowConfigProxy();
						 }
					});
				
			// The download and connection buttons appear only when at least one stylesheet URL is
			// configured.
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
                    btnTutorial.setOnAction(evt -> hideSettingsAndShowTutorial((ActionEvent) evt));
			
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
                    btnGuide.setOnAction(evt -> hideSettingsAndShowLegends((ActionEvent) evt));
			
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
                            // "Versione1" is the terms version. The startup check at the end of
                            // start() compares against the same string.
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
                            // Settings are hidden before About opens. Both popovers are anchored
                            // to btnSettings.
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
                            exit(event);
                        }
                    });
			
			hboxExit.getChildren().addAll(
					btnExit,
					lblExit
	                    );
			
			VBox vboxSettings = new VBox();
                    vboxSettings.setSpacing(10);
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
                    hPopOver.getChildren().clear();
                    hPopOver.getChildren().addAll(FXCollections.observableArrayList(vboxSettings));
                    popOverSettings.setCornerRadius(5);
                    popOverSettings.setHideOnEscape(true);
                    popOverSettings.setAutoFix(true);
                    // The popover is not detachable and has its arrow at the top left, so it stays
                    // pinned next to the settings button.
                    popOverSettings.setDetachable(false);
                    popOverSettings.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
                    popOverSettings.setContentNode(hPopOver);
                    popOverSettings.show(btnSettings);
                }
                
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
        hboxCloseTutorial.setVisible(true);

        closeTutorial.getStyleClass().add("buttonCloseTutorial");
        closeTutorial.setCursor(Cursor.HAND);
        closeTutorial.setTooltip(new Tooltip("Chiudi tutorial..."));
        closeTutorial.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // runLater defers closing the tutorial until the current click event has finished.
                Platform.runLater(() -> CloseTutorial());
            }
        });

        hboxCloseTutorial.getChildren().add(closeTutorial);
				
        VBox vboxTab = new VBox();
        HBox hboxHeaderYears = new HBox();
        // The year tabs are filled before the pane is placed into the header.
        CaricaAnniFatture();
        hboxHeaderYears.getChildren().addAll(
            tabPaneYears
        );

        HBox hboxHeaderMonth = new HBox();
        // Locale.ITALY gives lower-case month names. Each one is capitalised for its tab label,
        // e.g. "gennaio" becomes "Gennaio".
        String[] months = DateFormatSymbols.getInstance(Locale.ITALY).getMonths();
        Tab tabAllMonth = new Tab();
        tabAllMonth.setClosable(false);
        // Tab ids are the month numbers as strings: "0" means all months, and "1" to "12" mean
        // January to December.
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

        // A successful load does nothing, in both branches. A cancelled or failed load shows the
        // error and replaces the page with the help message. That replacement is itself a new
        // load, which normally ends in SUCCEEDED, so it does not loop.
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
                        engine.loadContent(strDefaultMsg);
                        break;
                }
            }
        });

        btnDirectoryRefresh.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
            public void handle(ActionEvent t) {
                        
        		// Refresh clears the temp files, then reloads the folder stored in the
        		// preferences, not the last folder picked with the chooser.
        		myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));

        		directory = new File(settings.get("directoryDefault", ""));
            	Loading();
            }
        });
    

		btnDirectory.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
            public void handle(ActionEvent t) {
				// The temp files are cleared before the chooser opens. Cancelling the dialog still
				// clears them, and it also sets the directory field to null.
				myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));

            	final DirectoryChooser fileChooser = new DirectoryChooser();
                fileChooser.setTitle("Seleziona la directory di lavoro...");
				
                directory = fileChooser.showDialog(stage);
                if (directory!=null) {
                    // A folder that does not exist stops here, before Loading(). The field still
                    // holds that folder.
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
                // This local instance shadows the field. Every call in this handler goes to a
                // fresh Functions object.
                Functions myFunctions = new Functions();
                if (myFunctions.downloadFile(myFunctions.getUrlXslAssoSoftware(), myFunctions.getPathTmp())) {
                    try {
                        String strNomeFileAssoSoftware = FilenameUtils.getName(myFunctions.getUrlXslAssoSoftware());

                        // A zipped download is extracted into the temp folder. The XSL inside is
                        // expected to share the archive's base name, e.g. "fogli.zip" gives
                        // "fogli.xsl".
                        if (strNomeFileAssoSoftware.contains(".zip")) {

                            ZipFile zipFile;
                            zipFile = new ZipFile(myFunctions.getPathTmp() + "/" + strNomeFileAssoSoftware); 
                            zipFile.extractAll(myFunctions.getPathTmp());
                            // replaceAll treats ".zip" as a regular expression, so the dot matches
                            // any character, not only a literal dot.
                            strNomeFileAssoSoftware = strNomeFileAssoSoftware.replaceAll(".zip", ".xsl");

                        }

                        // The result is read by sign: above zero means the stylesheet was
                        // replaced, below zero means it could not be processed, and zero means it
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
                        
                // The second source is tried whatever happened with the first. Each source reports
                // its own notification.
                if (myFunctions.downloadFile(myFunctions.getUrlXslMinisteriale(), myFunctions.getPathTmp())) {
                    try {
                        String strNomeFileMinisteriale = FilenameUtils.getName(myFunctions.getUrlXslMinisteriale());

                        if (strNomeFileMinisteriale.contains(".zip")) {

                            ZipFile zipFile;
                            zipFile = new ZipFile(myFunctions.getPathTmp() + "/" + strNomeFileMinisteriale); 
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

                // The open invoice is reloaded once, after both sources, so the preview uses
                // whichever stylesheet is now current.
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
				
                styleSheets = fileChooser.showOpenDialog(stage);
                if (styleSheets!=null) {
                    if (!styleSheets.exists()) {
                        myFunctions.notifier("Attenzione", "Foglio di stile non corretto, impossibile continuare!", Alert.AlertType.WARNING, 2500.0);
                        return;
                    }
                    // The chosen file is stored by absolute path and applied at once. Unlike the
                    // download handler, this does not reload the open invoice.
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
        textFilterCedentePrestatore.textProperty().addListener(
            (InvalidationListener) (obs -> {
                // Typing before the invoices are loaded does nothing, because the filtered list
                // does not exist yet.
                if (listFilterCedentePrestatore == null) {
                    return;
                }
                String filter = textFilterCedentePrestatore.getText().toUpperCase();
                if (filter == null || filter.length() == 0) {
                    listFilterCedentePrestatore.setPredicate(s -> true);
                    buttonCancelFilterCedentePrestatore.setDisable(true);
                } else {
                    // The match is a case-insensitive substring match on the supplier name. Every
                    // row must have a non-null name, or the predicate throws.
                    listFilterCedentePrestatore.setPredicate(i -> i.getCedentePrestatore().toUpperCase().contains(filter));
                    buttonCancelFilterCedentePrestatore.setDisable(false);
                }
                // Selecting the first remaining row fires the selection listener further below,
                // which re-filters the invoice list.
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
            (InvalidationListener) (obs -> {
                if (listFilterCessionarioCommittente == null) {
                    return;
                }
                String filter = textFilterCessionarioCommittente.getText().toUpperCase();
                if (filter == null || filter.length() == 0) {
                    listFilterCessionarioCommittente.setPredicate(s -> true);
                    buttonCancelFilterCessionarioCommittente.setDisable(true);
                } else {
                    // Same rule as the supplier filter, applied to the customer name.
                    listFilterCessionarioCommittente.setPredicate(i -> i.getCessionarioCommittente().toUpperCase().contains(filter));
                    buttonCancelFilterCessionarioCommittente.setDisable(false);
                }
                if (listFilterCessionarioCommittente.size() > 0) {
                    listViewCessionarioCommittente.getSelectionModel().select(0);
                }
            })
        );
        
        vboxCedentePrestatore.getChildren().addAll(hboxFilterCedentePrestatore, listViewCedentePrestatore);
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

        // The three choices filter the invoices by the marked state. Any change re-runs the
        // invoice filter.
        comboBoxContrassegnate=new ComboBox();
        comboBoxContrassegnate.getItems().addAll("Tutte", "Solo contrassegnate", "Solo non contrassegnate");
        comboBoxContrassegnate.setValue("Tutte");
        comboBoxContrassegnate.setMinWidth(120);
        comboBoxContrassegnate.getStyleClass().add("combo-box-print");
        comboBoxContrassegnate.valueProperty().addListener(new ChangeListener<String>() {
            @Override 
            public void changed(ObservableValue ov, String t, String t1) {                
                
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
        buttonCancelFilterFatture.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                textFilterFatture.clear();
                AggiornaFiltroSuFatture();
            }
        });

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

                // The background task fills this list, and the success handler reads it on the
                // JavaFX thread.
                List<String> files = new ArrayList<>();

                // Generated files are collected only when more than one invoice is selected. With
                // one or none selected, the task finishes with an empty list.
                final Task task = new Task() {
                    @Override
                    protected Object call() throws Exception {
                        // Cursore di attesa durante la generazione dei file da stampare
                        sceneMain.setCursor(Cursor.WAIT);

                        ObservableList<Invoice> listFatture = listViewFatture.getSelectionModel().getSelectedItems();

                        if (listFatture.toArray().length > 1) {
                            for (int i = 0; i < listFatture.toArray().length; i++) {
                                String returnFilename = myFunctions.applyStyleSheetsXml(new File(listFatture.get(i).getPathXML()), listFatture.get(i).getNomeFileSorgenteSuDisco());
                                files.add(returnFilename);
                            }
                            sceneMain.setCursor(Cursor.DEFAULT);
                            return null;
                        }
                        return null;
                    }
                };

                // The daemon thread does not keep the application alive if the window closes while
                // printing.
                Thread th = new Thread(task);
                th.setDaemon(true);
                th.start();

                // The success handler is attached after the thread starts. This still works
                // because state events are delivered on the JavaFX thread after this handler
                // returns.
                task.setOnSucceeded(evt -> onPrintTaskSucceeded(files, (WorkerStateEvent) evt));
            }
            
            private void onPrintTaskSucceeded(List files, WorkerStateEvent e) {
                PrintDocument(btnPrint, files);
            }
        });

        hboxFilterFatture.getChildren().addAll(new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), comboBoxContrassegnate, textFilterFatture, buttonCancelFilterFatture, _badgeNumFatture, btnPrint);
        textFilterFatture.textProperty().addListener(
            (InvalidationListener) (obs -> {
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
        btnExportFile.setOnAction(evt -> _lambda$8((ActionEvent) evt));
        btnExportFile.setTooltip(new Tooltip("Esporta singola fattura..."));

        btnPrintFile.getStyleClass().add("buttonCustom");
        btnPrintFile.setCursor(Cursor.HAND);
        btnPrintFile.setOnAction(evt -> _lambda$9((ActionEvent) evt));
        btnPrintFile.setTooltip(new Tooltip("Stampa singola fattura..."));

        btnVerifySign.getStyleClass().add("buttonCustom");
        btnVerifySign.setCursor(Cursor.HAND);
        btnVerifySign.setOnAction(evt -> _lambda$10((ActionEvent) evt));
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

        comboBoxStileFattura=new ComboBox();
        comboBoxStileFattura.getItems().addAll("Completa","Semplificata","Ministeriale");
        comboBoxStileFattura.setMinWidth(130);
        comboBoxStileFattura.getStyleClass().add("combo-box-print");
        // The saved view is restored only if it is one of the three items. Anything else falls
        // back to "Completa".
        if (comboBoxStileFattura.getItems().contains(myFunctions.getVisualizzazioneInUso())) {
            comboBoxStileFattura.setValue(myFunctions.getVisualizzazioneInUso()); 
        }
        else {  
            comboBoxStileFattura.setValue("Completa"); 
        }
        // The listener is added after the initial setValue, so restoring the saved view does not
        // reload the invoice.
        comboBoxStileFattura.valueProperty().addListener(new ChangeListener<String>() {
            @Override 
            public void changed(ObservableValue ov, String t, String t1) {
                myFunctions.setVisualizzazioneInUso(t1);
                // Only "Ministeriale" switches to the ministerial stylesheet. "Completa" and
                // "Semplificata" both use the other one. The chosen stylesheet is also stored as
                // the default for the next start.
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
                // Cached HTML is removed so the reload renders with the newly chosen stylesheet.
                myFunctions.deleteHtmlTmp(new File(myFunctions.getPathTmp()));
                RicaricaFatturaCorrente();
            }    
        });
        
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
        // The preview starts on the help page until an invoice is selected.
        engine.loadContent(strDefaultMsg);
		
        Label labelZoomPercentage = new Label("Zoom: 100%");
        labelZoomPercentage.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
        ZoomingPane zoomingPane = new ZoomingPane(webView, labelZoomPercentage);
        
        /*
         * Web Slider
         */
        HBox hboxUtilitySlider = new HBox();
        hboxUtilitySlider.setSpacing(4);
        hboxUtilitySlider.setAlignment(Pos.CENTER);
        
        ImageView imageZoom = new ImageView(new Image(getClass().getResource("res/zoom.png").toString()));
        // The viewport starts 3 pixels above the image and is 20 tall. This shifts the 16-pixel
        // icon down to line up with the slider.
        imageZoom.setViewport(new Rectangle2D(0, -3, 16, 20));
        slider.setTooltip(new Tooltip("Zoom In / Zoom Out"));
        slider.setCursor(Cursor.HAND);
        // The zoom factor follows the slider directly: 0.5 to 1.5, with 1.0 as the actual size.
        zoomingPane.zoomFactorProperty().bind(slider.valueProperty());

        Button btnZoomActualSize = new Button("", new ImageView(new Image(getClass().getResource("res/actualSize.png").toString())));
        btnZoomActualSize.getStyleClass().add("buttonCustom");
        btnZoomActualSize.setCursor(Cursor.HAND);
        btnZoomActualSize.setOnAction(evt -> _lambda$11((ActionEvent) evt));
        btnZoomActualSize.setTooltip(new Tooltip("Dimensioni originali..."));

        hboxUtilitySlider.getChildren().addAll(imageZoom, slider, btnZoomActualSize);
        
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
                LoadFeed();
            }
        });

        hboxFilterFeed.getChildren().addAll(new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterFeed, buttonCancelFilterFeed, buttonRefreshFeed);
        textFilterFeed.textProperty().addListener(
            (InvalidationListener) (obs -> {
                // The feed filter waits until the feed list has been loaded.
                if (listFilterFeed == null) {
                    return;
                }

                String filter = textFilterFeed.getText().toUpperCase();
                if (filter == null || filter.length() == 0) {
                    listFilterFeed.setPredicate(s -> true);
                    buttonCancelFilterFeed.setDisable(true);
                } else {
                    buttonCancelFilterFeed.setDisable(false);
                    // An entry matches on its title, its author or its date as formatted by
                    // formatDate, ignoring case. For example, typing "/03/" matches every entry
                    // published in March.
                    listFilterFeed.setPredicate(i -> i.getTitle().toUpperCase().contains(filter)
                        || formatDate.format(i.getPubDate()).toUpperCase().contains(filter)
                        || i.getAuthor().toUpperCase().contains(filter));
                }
                if (listFilterFeed.size() > 0) {
                    // Clearing the selection first makes select(0) register as a change even when
                    // the same item was already on top.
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
        // The left pane holds the supplier and customer lists plus the invoices. The preview sits
        // to the right in splitPaneGlobal.
        splitPaneMain.getItems().addAll(stackPaneContatti, stackPaneFatture);

        splitPaneGlobal.setOrientation(Orientation.HORIZONTAL);
        splitPaneGlobal.getItems().addAll(splitPaneMain, stackPanePreview);

        vboxMain.setSpacing(5);
        vboxMain.setPadding(new Insets(0, 5, 0, 5));
        vboxMain.getChildren().addAll(hboxHeader, splitPaneGlobal);
        VBox.setVgrow(splitPaneGlobal, Priority.ALWAYS);
        vboxMain.requestLayout();
        
        stage.setOnCloseRequest(evt -> _lambda$15((WindowEvent) evt));

        // #########################################
        // MENU CONTESTUALE 
        // #########################################
        contextMenuApp.setAutoHide(true);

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
                        // The right-click menu is offered only while the year tabs are enabled.
                        // The same rule applies to every pane below.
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
                // A click with any other button hides a menu that is already open.
                if (t.getButton() == MouseButton.SECONDARY) {
                    if (!tabPaneYears.isDisable()) {
                        contextMenuApp.show(splitPaneMain, t.getScreenX(), t.getScreenY());
                    }
                } else {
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

        // Changing the year or the month re-filters the invoice list.
        tabPaneYears.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> arg0, Tab arg1, Tab mostRecentlySelectedTab) {
                AggiornaFiltroSuFatture();
            }
        });

        tabPaneMonths.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> arg0, Tab arg1, Tab mostRecentlySelectedTab) {
                AggiornaFiltroSuFatture();
            }
        });

        // Selecting a supplier or a customer narrows the invoice list to match.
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
                // The layout offset is subtracted on both sides. For example, a 1280-wide scene
                // with the pane at x = 5 gives a width of 1270.
                splitPaneGlobal.setPrefWidth(newSceneWidth.doubleValue() - (splitPaneGlobal.getLayoutX() * 2));
                // The divider goes back to 70% on every resize, which undoes any position the user
                // dragged to. With one divider, only the first value is used.
                splitPaneMain.setDividerPositions(0.700f, 0.300f);
					
                // The filter fields ask for the full scene width. Their boxes clip them to the
                // space that is actually available.
                textFilterCedentePrestatore.setPrefWidth(newSceneWidth.doubleValue());
                textFilterCessionarioCommittente.setPrefWidth(newSceneWidth.doubleValue());
                textFilterFatture.setPrefWidth(newSceneWidth.doubleValue());
                textFilterFeed.setPrefWidth(newSceneWidth.doubleValue());

                hboxCloseTutorial.setPrefWidth(newSceneWidth.doubleValue());
                vboxRagSoc.setPrefWidth(newSceneWidth.doubleValue());
                vboxMain.setPrefWidth(newSceneWidth.doubleValue());
            }
        });

        sceneMain.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneHeight, Number newSceneHeight) {
                // The height is the scene height minus the pane's top offset below the header.
                splitPaneGlobal.setPrefHeight(newSceneHeight.doubleValue() - (splitPaneGlobal.getLayoutY()));
                splitPaneMain.setDividerPositions(0.700f, 0.300f);
            }
        });


        sceneMain.getStylesheets().add(getClass().getResource("res/ControlStyle.css").toExternalForm());

        stage.setScene(sceneMain);
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN,
                new EventHandler<WindowEvent>() {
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
        // The stage is sized to the scene first, then maximised.
        stage.sizeToScene();
        stage.setMaximized(true);
	myFunctions.Logga("Prima show ViewMain");
	stage.show();
	myFunctions.Logga("Dopo show ViewMain");
        
        // The terms popup appears until the stored version matches "Versione1", ignoring case.
        if (!myFunctions.getCondizioniUso().equalsIgnoreCase("Versione1")) {
            // Mostro Popup Condizioni d'uso.
            ShowCondizioniUso("Versione1");
        }

        myFunctions.Logga("Fine start ViewMain");
        myFunctions.Logga("--------------------------------------------------------------------------------");
    }


}
