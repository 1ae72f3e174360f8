import de.codecentric.centerdevice.MenuToolkit;

import entities.Attachments;
import entities.Invoice;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import org.controlsfx.control.PopOver;
import utility.DesktopApi;
import utility.Functions;

/**
 * Main JavaFX application window. Builds the print popover, the attachment preview and the
 * terms-of-use window, and handles exit.
 */
public class ViewMain extends Application {

    /** Engine usato per l'anteprima dei file. */
    private static WebEngine engine;
    /** Version of application. */
    private static String applicationVersion;
    private Scene sceneMain = new Scene(new Group(),colAzzurroTenue);
    private Functions myFunctions;
    private Button btnSettings = new Button();
    private PopOver popOverPrint = new PopOver();
    private WebView browserAnteprima;
    private WebEngine webEngineAnteprima;

    //**************************************************************************
    //** START METODO EXIT
    //**************************************************************************

    private void exit(Event event){
        Optional<ButtonType> result =  myFunctions.alert("AssoInvoice", "Si desidera uscire?", "", myFunctions.imageViewLogo, Alert.AlertType.CONFIRMATION, true);
          // Only OK leads to exit. Any other answer consumes the event, so a window close request
          // that comes here leaves the window open.
          if (result.get() == ButtonType.OK){
            //Eliminiamo i file dalla cartella \tmp
            myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));
            //Uscita sicura dal programma
            Platform.exit();
             // Ends the JVM even while non-daemon threads, such as a running print thread, are
             // still alive.
             System.exit(0);
        } else {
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
        if(DesktopApi.getOs() == DesktopApi.EnumOS.macos){
            MenuToolkit tk = MenuToolkit.toolkit();
            Menu defaultApplicationMenu = tk.createDefaultApplicationMenu("AssoInvoice");
            tk.setApplicationMenu(defaultApplicationMenu);
            // Indexes 0 and 6 depend on the item order of the menu built by
            // createDefaultApplicationMenu. Index 6 must exist, or get throws
            // IndexOutOfBoundsException.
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
        // A null or empty name loads nothing and leaves the current preview.
        if(filename != null && !filename.isEmpty()) {
            loadFile("file:///" + filename);
        }
    }

    private void loadFile(String file){
        // WebEngine must be used on the FX application thread. runLater lets this be called from
        // any thread.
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
        ToggleGroup groupLayout = new ToggleGroup();
        RadioButton optPortrait = new RadioButton("Verticale");
        optPortrait.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
        RadioButton optLandscape = new RadioButton("Orizzontale");
        optLandscape.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
        ImageView imgLayout = new ImageView();
        Label lblPrinters = new Label("Seleziona stampante:");
        lblPrinters.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
        ComboBox<Printer> comboBoxPrinters = new ComboBox<>();
        // Runs after the current event pass, so the printer combo is empty when the window is
        // first returned.
        Platform.runLater(()-> {
            //Su macOS si esegue lpstat prima di leggere l'elenco delle stampanti
            if(DesktopApi.getOs() == DesktopApi.EnumOS.macos){
                try {
                    // The process is started but not waited for, and its output is not read. Only
                    // a failure to start it is reported.
                    Runtime.getRuntime().exec("lpstat -p");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ObservableList<Printer> options = FXCollections.observableArrayList(Printer.getAllPrinters());
            comboBoxPrinters.setItems(options);
            if(DesktopApi.getOs() == DesktopApi.EnumOS.macos){
                // Each print window built on macOS sets the application menu again.
                createMenuOSX();
            }
            // With no printers, return leaves only this block. The combo stays empty with no
            // value, and the window already returned is still shown.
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
        // Accepts only 1 to 3 digits with a value of at least 1, so copies range from 1 to 999.
        // "0" and "000" are refused, while "010" is accepted and parsed as 10. Empty text is
        // refused too, so deleting the only digit of "7" is blocked. The length cap also keeps
        // Integer.valueOf from overflowing.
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
                if (ke.getCode().toString().equals("ENTER")){
                    if(!textCopies.getText().isEmpty() || comboBoxPrinters.getValue() != null){
                        // The formatter keeps the text between "1" and "999", so valueOf gets a
                        // valid number here.
                        if(Integer.valueOf(textCopies.getText()) >= 1){
                            //Inizializziamo il cursor ad clessidra
                            sceneMain.setCursor(Cursor.WAIT);
                            // Printing runs off the FX thread, so the UI keeps responding while
                            // the wait cursor is shown.
                            Task<Void> task = new Task<Void>(){
                                @Override public Void call(){
                                    try {
                                        // The cast relies on the user data set on both radio
                                        // buttons. A toggle is always selected, because portrait
                                        // is selected at build time and clicking a selected
                                        // RadioButton does not deselect it.
                                        myFunctions.printFile(files, 0, comboBoxPrinters.getValue(), Integer.valueOf(textCopies.getText()), (PageOrientation)groupLayout.getSelectedToggle().getUserData());
                                    } catch (Exception e) {
                                        //Ripristiniamo il cursor al DEFAULT
                                        sceneMain.setCursor(Cursor.DEFAULT);
                                    }
                                    return null;
                                    }
                                };
                                // Also runs after a print failure, because call() catches the
                                // exception and returns null normally. The popover therefore
                                // closes either way, on the FX thread.
                                task.setOnSucceeded(event -> {
                                    //Ripristiniamo il cursor al DEFAULT
                                    sceneMain.setCursor(Cursor.DEFAULT);
                                    //Chiudiamo il popover di stampa
                                    popOverPrint.hide();
                                });
                                // A plain thread, non-daemon by default, so it keeps the JVM alive
                                // until printing ends unless exit() calls System.exit.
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
        optPortrait.setUserData(PageOrientation.PORTRAIT);
        // Portrait is selected before the listener is added, and it matches the portrait image set
        // just below.
        optPortrait.setSelected(true);
        optLandscape.setToggleGroup(groupLayout);
        optLandscape.setUserData(PageOrientation.LANDSCAPE);
        // The path is resolved against this class's package. A missing file makes getResource
        // return null.
        imgLayout.setImage(new Image(getClass().getResource("res/portrait.png").toString()));
        groupLayout.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle,Toggle new_toggle){
                // The selected toggle can be null, and the image then stays as it is.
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
        // A Node has only one parent, so adding imgLayout here removes it from vboxLayout. The
        // image ends up beside the options, not under them.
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
        btnOK.setOnAction((ActionEvent event) -> _lambda$52(textCopies, files, comboBoxPrinters, groupLayout, event));
        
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
		
        Label lblAllegati = new Label("Seleziona l'allegato");
        // The combo works on a copy, so adding or removing items in it does not change the
        // invoice's attachment list.
        ObservableList<Attachments> listAllegati =  FXCollections.observableArrayList(FXCollections.observableList(item.getAttachments()));
        ComboBox<Attachments> cbAllegati = new ComboBox<>(listAllegati);
        // The first item is selected before the listener is attached, so it does not fire. The
        // first load is made explicitly further below, once the WebView and its engine exist.
        cbAllegati.getSelectionModel().selectFirst();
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
        // The WebView is fixed at 896x696 inside a 900x700 ScrollPane, leaving 4 px each way for
        // the pane's border.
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
        // An empty version drops the suffix from the header.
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
            // The page is copied into the tmp folder and loaded from there. If the copy throws,
            // the view shows a plain message instead.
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
            // Same as the first page: copied to tmp, with a message shown if the copy throws.
            myFunctions.CopiaFileResInLocaleSeNecessario("CondizioniContrattuali_Clausole.htm", true);//carichiamo le condizioni contrattuali
            engine2.load("file:///" + myFunctions.getPathTmp() + "CondizioniContrattuali_Clausole.htm");
        }catch (Exception ex){
            engine2.loadContent("Impossibile caricare il file CondizioniContrattuali_Clausole.htm");
        }

        Button btnApprovo2 = new Button("Approvo");
        btnApprovo2.getStyleClass().add("buttonConferma");
        btnApprovo2.setCursor(Cursor.HAND);
        // The second pair starts disabled, so the clauses cannot be answered before the first
        // page. The handler of btnApprovo1 receives both pairs of buttons.
        btnApprovo2.setDisable(true);
        Button btnNonApprovo2 = new Button("Non approvo");
        btnNonApprovo2.getStyleClass().add("buttonConferma");
        btnNonApprovo2.setCursor(Cursor.HAND);
        btnNonApprovo2.setDisable(true);

        btnApprovo1.setOnAction((ActionEvent event) -> _lambda$54(btnApprovo1, btnNonApprovo1, btnApprovo2, btnNonApprovo2, event));
        
        btnNonApprovo1.setOnAction((ActionEvent event) -> _lambda$55(event));

        btnApprovo2.setOnAction((ActionEvent event) -> _lambda$56(condizioniInUso, event));

        btnNonApprovo2.setOnAction((ActionEvent event) -> _lambda$57(event));
        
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
    
    //**************************************************************************
    //** END METODO createWindowCondizioniUso
    //**************************************************************************

}
