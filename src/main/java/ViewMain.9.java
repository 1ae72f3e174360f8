import entities.Feed;
import entities.Invoice;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.PopOver;
import utility.Functions;

public class ViewMain extends Application {
    private Color colAzzurro = Color.rgb(46, 175, 235);
    private Functions myFunctions;
    private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);

    // Liste fatture e tab panes
    private ListView<Invoice> listViewCedentePrestatore= new ListView<>();
    private ListView<Invoice> listViewCessionarioCommittente= new ListView<>();
    private ListView<Invoice> listViewFatture= new ListView<>();
    private final List<Invoice> listFatture= new ArrayList<>();
    private TabPane tabPaneYears= new TabPane();
    private TabPane tabPaneMonths= new TabPane();

    // Lista feed
    private FilteredList<Feed> listFilterFeed;
    private List<Feed> listFeed= new ArrayList<>();
    private ListView<Feed> listViewFeed= new ListView<>();

    private Label lblNoFeedFound= new Label("(Nessuna notizia trovata)");
    private Button btnSettings = new Button();

    /**
     * This is a shared static child node named "settings". It holds "directoryDefault" and
     * "optMessageMoreFiles".
     */
    private static Preferences settings= preferences.node("settings");

    // Etichette per caricamento fatture
    private Label labelNomeDirectory= new Label("(Nessuna directory selezionata)");

    private PopOver popOverPrint= new PopOver();
    private PopOver popOverConfigProxy= new PopOver();
    /**
     * The range is 0.5 to 1.5, starting at 1.
     */
    private Slider slider= new Slider(0.5,1.5,1);
    private PopOver popOverDirectory= new PopOver();
    private PopOver popOverTabYears = new PopOver();
    private PopOver popOverTabMonth = new PopOver();
    private PopOver popOverCedentePrestatore= new PopOver();
    private PopOver popOverCessionarioCommitente= new PopOver();
    private PopOver popOverListFatture= new PopOver();
    private PopOver popOverButtonPrintAll= new PopOver();
    private PopOver popOverButtonCompletaSemplificata= new PopOver();
    private PopOver popOverButtonExport= new PopOver();
    private PopOver popOverButtonPrint= new PopOver();
    private PopOver popOverButtonSignMark= new PopOver();
    private HBox hboxCloseTutorial= new HBox();

    private void exportInvoiceHtml(ActionEvent event) {
        Invoice fattura= listViewFatture.getSelectionModel().getSelectedItem();
        if(fattura!=null) {
        String returnFilename= myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()),fattura.getNomeFileSorgenteSuDisco());

            FileChooser fileChooser = new FileChooser();
            // Only the last path segment of the styled file becomes the suggested name, e.g.
            // "/a/b/doc.html" gives "doc.html".
            fileChooser.setInitialFileName(Paths.get(returnFilename).getFileName().toString());
            //Set extension filter
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("HTML", "*.html");
            fileChooser.getExtensionFilters().add(extFilter);
            // A cancelled dialog returns null and the export ends without any message.
            File fileDest = fileChooser.showSaveDialog(mainStage);
            if (fileDest != null) {
                try{
                    // The styled HTML file is copied, not moved, to the chosen place. Any failure
                    // in the copy shows a 3-second warning instead of propagating.
                    org.apache.commons.io.FileUtils.copyFile(new File(returnFilename), fileDest);
                    myFunctions.notifier("Esportazione", "Esportazione avvenuta correttamente!", Alert.AlertType.NONE,3000);
                }catch (Exception e) {
                    myFunctions.notifier("Attenzione", "Esportazione avvenuta con errori!\nVerificare il documento o il path di destinazione", Alert.AlertType.WARNING, 3000);
                }
            }
        } else {
            // Without a selection, only a 1.5-second warning is shown.
            myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING,1500);
        }
    }

    private void printInvoice(ActionEvent event) {
        Invoice fattura= listViewFatture.getSelectionModel().getSelectedItem();
        if(fattura!=null) {
            String returnFilename= myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()),fattura.getNomeFileSorgenteSuDisco());
            List<String> files=new ArrayList<>();
            // The single styled file is wrapped in a list so the same print path as
            // multi-selection can be reused.
            files.add(returnFilename);
            PrintDocument(btnPrintFile, files);
        } else {
            myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING,1500);
        }
    }

    private void verifyInvoiceSign(ActionEvent event) {
        Invoice fattura= listViewFatture.getSelectionModel().getSelectedItem();
        if(fattura!=null) {
            // The signature is checked on the original file path, not on the styled XML.
            VerifySignMark(btnVerifySign, fattura.getPathOriginale());
        } else {
            myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING,1500);
        }
    }

    private void resetSliderValue(ActionEvent event) {
        // The value 1 is the slider's initial value, the middle of its 0.5–1.5 range.
        slider.setValue(1);
    }

    private void onWindowClose(WindowEvent event) {
        exit(event);
    }

    private void onFeedLoaded(WorkerStateEvent e)
    {
        // The placeholder appears whenever the filtered feed list is empty.
        listViewFeed.setPlaceholder(lblNoFeedFound);
        // The predicate accepts every feed, so the list starts unfiltered. The filtered view wraps
        // listFeed itself and is rebuilt on every load, which drops any predicate set on the
        // previous one.
        listFilterFeed= new FilteredList<>(FXCollections.observableList(listFeed),FeedMessage -> true);
        listViewFeed.setItems(listFilterFeed);
    }

    /**
     * This counts documents that failed to import and is reported after loading.
     */
    int errorLoading=0;

    private static  Void saveMessageMoreFilesOption(Boolean param)
    {
            // The stored value is the inverse of the flag: true saves "Never" and false saves
            // "Always". It returns null only to fit a Void-returning callback shape.
            settings.put("optMessageMoreFiles",param?"Never":"Always");
            return null;
    }



    private void onLoadingStarted(Task from,WorkerStateEvent e)
    {
        Platform.runLater(() -> sceneMain.setCursor(Cursor.WAIT));
        // The label and progress bar follow the task's own message and progress until loading
        // succeeds. Controls stay disabled until then.
        labelProgress.textProperty().bind(from.messageProperty());
        pProgress.progressProperty().bind(from.progressProperty());
        DisableControl(true);
    }
    private void onLoadingSucceeded(Task from,File file,WorkerStateEvent e)
    {
        Platform.runLater(() -> sceneMain.setCursor(Cursor.DEFAULT));
        labelProgress.textProperty().bind(from.messageProperty());
        // The progress bar must be unbound before setProgress, because JavaFX throws when a bound
        // property is set directly. The label text stays bound to the task message.
        pProgress.progressProperty().unbind();
        pProgress.setProgress(1f);
        loaderStage.close();
        DisableControl(false);
        mainStage.setTitle("AssoInvoice");
        BuildListView();
        // Loading the years is queued after BuildListView so it runs once the list views are
        // rebuilt.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                CaricaAnniFatture();
            }
        });
        myFunctions.Logga("Loading fatture terminato");
        myFunctions.Logga("   listFatture.size="+listFatture.size());
        myFunctions.Logga("   errorLoading="+errorLoading);

        // errorLoading is read here but never reset in this class, so a later load reports the
        // running total. With 1 the singular message is shown; with 3 it reads "3 documenti non
        // sono stati importati...".
        if (errorLoading>0) {
            String strMsg="Un documento non è stato importato per errori durante l'elaborazione!";
            if(errorLoading>1) {
                strMsg=String.format("%d documenti non sono stati importati per errori durante l'elaborazione!",errorLoading);
            }
            myFunctions.notifier("Attenzione", strMsg, Alert.AlertType.WARNING, 5000);
        }


        if (myFunctions.getStyleSheetsFatt() == null) {
            myFunctions.notifier("Attenzione", "Non è stato associato un foglio di stile!\nControllare le impostazioni!",
                    Alert.AlertType.WARNING, 5000);
        }

        // The first row of each list is selected and the directory is saved as the default only
        // when at least one invoice was loaded. An empty directory is never remembered.
        if (listFatture.size()>0) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    listViewCedentePrestatore.getSelectionModel().select(0);
                    listViewCessionarioCommittente.getSelectionModel().select(0);
                    listViewFatture.getSelectionModel().select(0);
                }
            });


            // The same absolute path is persisted under "directoryDefault" and shown in the label,
            // highlighted in bold blue.
            settings.put("directoryDefault", file.getAbsolutePath());
            labelNomeDirectory.setText(file.getAbsolutePath());
            labelNomeDirectory.setFont(Font.font("Arial", FontWeight.BOLD, 12));
            labelNomeDirectory.setTextFill(colAzzurro);
        } else {
            myFunctions.notifier("Attenzione", "Nessuna fattura elettronica trovata!\nCambiare la directory di lavoro.", Alert.AlertType.WARNING, 2500);
        }

    }


    /**
     * This method is the first step of the guided tour. Each following step hides the previous
     * popover and anchors a new one: years, month, cedente, cessionario, invoice list, print-all,
     * style, export, print, then signature check.
     */
    private void showSettingsPopOver(ActionEvent ae) {
        Label lblSettings= new Label("Seleziona la cartella di lavoro contenente le fatture elettroniche da consultare\n"
                + "ed il foglio di stile desiderato per poterle visualizzare.");
        lblSettings.setFont(Font.font("Arial",12));
        // The popover is kept in a field so the next step can hide it. Reassigning it replaces the
        // previous reference.
        popOverDirectory= Functions.popover(btnSettings, PopOver.ArrowLocation.TOP_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/1.png").toString())),lblSettings),false,false);
    }

    private void showYearsPopOver(ActionEvent ae) {
        popOverDirectory.hide();
        Label lblYears= new Label("Seleziona l'anno desiderato");
        lblYears.setFont(Font.font("Arial",12));
        popOverTabYears= Functions.popover(tabPaneYears, PopOver.ArrowLocation.TOP_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/2.png").toString())),lblYears),false,false);
    }

    private void showMonthPopOver(ActionEvent ae) {
        popOverTabYears.hide();
        Label lblMonth= new Label("Seleziona il mese desiderato");
        lblMonth.setFont(Font.font("Arial",12));
        popOverTabMonth= Functions.popover(tabPaneMonths, PopOver.ArrowLocation.TOP_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/3.png").toString())),lblMonth),false,false);
    }

    private void showCedentePopOver(ActionEvent ae) {
        popOverTabMonth.hide();
        Label lblListCedentePrestatore= new Label("Seleziona il Cedente Prestatore");
        lblListCedentePrestatore.setFont(Font.font("Arial",12));
        popOverCedentePrestatore= Functions.popover(listViewCedentePrestatore, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/4.png").toString())),lblListCedentePrestatore),false,false);
    }

    private void showCessionarioPopOver(ActionEvent ae) {
        popOverCedentePrestatore.hide();
        Label lblListCessionarioCommitente= new Label("Seleziona il Cessionario Commitente");
        lblListCessionarioCommitente.setFont(Font.font("Arial",12));
        popOverCessionarioCommitente= Functions.popover(listViewCessionarioCommittente, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/5.png").toString())),lblListCessionarioCommitente),false,false);
    }


    private void showListFatturePopOver(ActionEvent ae) {
        popOverCessionarioCommitente.hide();
        Label lblListFatture= new Label("Seleziona la fattura desiderata per la consultazione");
        lblListFatture.setFont(Font.font("Arial",12));
        popOverListFatture= Functions.popover(listViewFatture, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/6.png").toString())),lblListFatture),false,false);
    }

    private void showPrintAllPopOver(ActionEvent ae) {
        popOverListFatture.hide();
        Label lblButtonPrintAll= new Label("Stampa le fatture (Multiselezione)");
        lblButtonPrintAll.setFont(Font.font("Arial",12));
        popOverButtonPrintAll= Functions.popover(btnPrint, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/7.png").toString())),lblButtonPrintAll),false,false);
    }


    private void showStylePopOver(ActionEvent ae) {
        popOverButtonPrintAll.hide();
        Label lblButtonCompletaSemplificata= new Label("Selezionare il tipo di visualizzazione");
        lblButtonCompletaSemplificata.setFont(Font.font("Arial",12));
        popOverButtonCompletaSemplificata= Functions.popover(comboBoxStileFattura, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/8.png").toString())),lblButtonCompletaSemplificata),false,false);
    }

    private void showExportPopOver(ActionEvent ae) {
        popOverButtonCompletaSemplificata.hide();
        Label lblButtonExport= new Label("Esporta la fattura");
        lblButtonExport.setFont(Font.font("Arial",12));
        popOverButtonExport= Functions.popover(btnExportFile, PopOver.ArrowLocation.BOTTOM_RIGHT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/9.png").toString())),lblButtonExport),false,false);
    }

    private void showPrintPopOver(ActionEvent ae) {
        popOverButtonExport.hide();
        Label lblButtonPrint= new Label("Stampa la fattura");
        lblButtonPrint.setFont(Font.font("Arial",12));
        popOverButtonPrint= Functions.popover(btnPrintFile, PopOver.ArrowLocation.TOP_RIGHT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/10.png").toString())),lblButtonPrint),false,false);
    }

    private void showSignMarkPopOver(ActionEvent ae) {
        popOverButtonPrint.hide();
        Label lblButtonSingMark= new Label("Verifica la firma digitale");
        lblButtonSingMark.setFont(Font.font("Arial",12));
        popOverButtonSignMark= Functions.popover(btnVerifySign, PopOver.ArrowLocation.RIGHT_TOP, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/11.png").toString())),lblButtonSingMark),false,false);
    }

    /**
     * This ends the tour. It hides the last popover, re-enables the controls and removes the
     * close-tour box from the header.
     */
    private void hideSignMarkPopOver(ActionEvent ae) {
        popOverButtonSignMark.hide();
        DisableControl(false);
        hboxHeader.getChildren().remove(hboxCloseTutorial);
    }

    private Stage loaderStage;
    private Label labelProgress= new Label();
    private ProgressBar pProgress= new ProgressBar();


    private HBox hboxHeader= new HBox();

    private Button btnPrint= new Button("",new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    private Stage mainStage = new Stage();
    private Button btnExportFile= new Button("",new ImageView(new Image(getClass().getResource("res/download.png").toString())));
    private Button btnPrintFile= new Button("",new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    private Button btnVerifySign= new Button("",new ImageView(new Image(getClass().getResource("res/verifySign.png").toString())));

    private void printSelected(TextField textCopies, List files, ComboBox comboBoxPrinters, ToggleGroup groupLayout, ActionEvent event) {
        // Printing starts only with at least one copy. Zero or a negative count silently does
        // nothing.
        if (Integer.valueOf(textCopies.getText()) >= 1) {
            sceneMain.setCursor(Cursor.WAIT);
            // Printing runs on a background thread so the UI stays responsive. The wait cursor is
            // set beforehand on the FX thread.
            Task<Void> task = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        myFunctions.printFile(files, 0, (Printer) comboBoxPrinters.getValue(), Integer.valueOf(textCopies.getText()), (PageOrientation) groupLayout.getSelectedToggle().getUserData());
                    } catch (Exception e) {
                        sceneMain.setCursor(Cursor.DEFAULT);
                    }
                    return null;
                }

            };

            // call() catches every exception, so a failed print still ends in the succeeded state,
            // and onPrintFinished always restores the cursor and hides the print popover.
            task.setOnSucceeded((WorkerStateEvent event2) -> onPrintFinished(event2));
            new Thread(task).start();
        }
    }

    private void onPrintFinished(WorkerStateEvent e)
    {
        sceneMain.setCursor(Cursor.DEFAULT);
        popOverPrint.hide();
    }

    /**
     * Only the first two buttons are disabled and the last two are enabled. The event is not used.
     */
    private static void disableButtons(Button b1, Button b2, Button b3, Button b4, ActionEvent event) {
        b1.setDisable(true);
        b2.setDisable(true);
        b3.setDisable(false);
        b4.setDisable(false);
    }

    private void declineTermsAndExit(ActionEvent event) {
        // Declining stores an empty acceptance before exiting, so the terms are not recorded as
        // accepted.
        myFunctions.setCondizioniUso("");
        exit(event);
    }



    private void acceptTerms(String s, ActionEvent event) {
        // The accepted terms string is stored before the popup closes.
        myFunctions.setCondizioniUso(s);
        popupCondizioniUso.close();
    }

    private void declineTerms(ActionEvent event) {
        myFunctions.setCondizioniUso("");
        exit(event);
    }

    /**
     * The proxy port is stored as the raw field text with no numeric check here. The popover
     * closes only after all five values are saved.
     */
    private void saveProxyConfig(CheckBox checkBox, ActionEvent event) {
        myFunctions.setProxyAbilitato(checkBox.isSelected());
        myFunctions.setProxyIndirizzoIP(tbProxyIndirizzoIP.getText());
        myFunctions.setProxyPorta(tbProxyPorta.getText());
        myFunctions.setProxyUsername(tbProxyUsername.getText());
        myFunctions.setProxyPassword(tbProxyPassword.getText());
        popOverConfigProxy.hide();
    }

    private void closeProxyConfig(ActionEvent event) {
        popOverConfigProxy.hide();
    }

    private ComboBox comboBoxStileFattura;
    private TextField tbProxyIndirizzoIP ;
    private TextField tbProxyPorta ;
    private TextField tbProxyUsername ;
    private PasswordField tbProxyPassword ;
    Stage popupCondizioniUso = new Stage();
}
