/*
 * Shows a transparent splash window with a progress label and an animated loader, waits three
 * seconds in a background task, then fades the splash out and runs a startup routine on the JavaFX
 * thread before opening the main window. The startup routine checks the stored in-use version
 * against the current one, places a properties file and two XSL stylesheets locally, tries to
 * download newer stylesheets from configured URLs, and saves the chosen stylesheet in user
 * preferences. init builds the splash layout before start runs. start then wires the splash to the
 * task through showSplash and only afterwards starts the task thread. On macOS it also relabels
 * the application menu and asks for confirmation before quitting.
 */
import de.codecentric.centerdevice.MenuToolkit;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FilenameUtils;

import utility.DesktopApi;
import utility.Functions;

public class ViewSplash  extends Application{
    /**
     * Splash width in pixels; the progress label gets 20 less, so a preferred width of 380.
     */
    private static final int SPLASH_WIDTH = 400;
    private Pane splashLayout;
    private Label labelProgress;
    private Stage mainStage;
    /**
     * Shared across instances; the nested settings node is where the startup routine persists the
     * stylesheet path and name, so the values outlive the process.
     */
    private static Preferences preferences = Preferences.userRoot();
    private static Preferences settings = preferences.node("settings");
    /**
     * One shared helper used for alerts, the quit handler and the main window; the startup routine
     * creates its own separate instance for its work.
     */
    private static Functions functions = new Functions();
    /**
     * Loaded when the instance is constructed, at size 16, so it is ready when init assigns it to
     * the progress label.
     */
    private Font customFont = javafx.scene.text.Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 16);

    /**
     * Application.launch builds the instance reflectively, which needs this public no-argument
     * constructor.
     */
    public ViewSplash()
    {
    }

    /**
     * launch blocks until the application exits, calling init on a launcher thread and then start
     * on the JavaFX thread.
     */
    public static void main(String [] args) throws GeneralSecurityException, IOException {
        launch(args);
    }

    @Override
    public void init() {
        // load SPLASH_IMAGE
        ImageView splash = new ImageView();
        splash.setImage(new Image(getClass().getResource("res/loghi/logo_splash.png").toString()));
        VBox vBoxSplash = new VBox();
        vBoxSplash.setSpacing(10);
        HBox hBoxSplash = new HBox();
        hBoxSplash.setSpacing(10);
        hBoxSplash.setAlignment(Pos.CENTER);
        hBoxSplash.getChildren().addAll(splash);

        VBox vBoxAbletech = new VBox();
        vBoxAbletech.setSpacing(20);
        HBox hBoxAbletech = new HBox();
        hBoxAbletech.setSpacing(10);
        hBoxAbletech.setAlignment(Pos.BOTTOM_RIGHT);

        // The bottom-right box stays empty; it only adds a 20-pixel-spaced region under the logo,
        // label and loader.
        vBoxAbletech.getChildren().addAll( hBoxAbletech);

        labelProgress = new Label("Avvio in corso");
        labelProgress.setAlignment(Pos.CENTER);
        labelProgress.setFont(customFont);
        labelProgress.setPrefWidth(SPLASH_WIDTH-20);

        ImageView imgLoader = new ImageView(new Image(getClass().getResource("res/loadingSplash.gif").toString()));
        vBoxSplash.setAlignment(Pos.CENTER);
        vBoxSplash.setPrefHeight(150);
        vBoxSplash.getChildren().addAll(hBoxSplash, labelProgress, imgLoader);

        splashLayout = new VBox();
        splashLayout.getChildren().addAll(vBoxSplash, vBoxAbletech);
        // The rounded background and border rely on the transparent scene fill and stage style set
        // in showSplash, otherwise square corners would show around them.
        splashLayout.setStyle("-fx-padding: 8; " +
                "-fx-background-color: #CEE3ED; " +
                "-fx-background-radius: 1em;" +
                "-fx-border-width: 1.5; " +
                "-fx-border-radius: 1em;" +
                "-fx-border-color: linear-gradient(to bottom, #2EAFEB, derive(#2EAFEB, 50%));");
        splashLayout.getStylesheets().add(getClass().getResource("res/ControlStyle.css").toExternalForm());
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // The task does no loading; it only holds the splash for three seconds, and its SUCCEEDED
        // state is what triggers the fade and the startup routine.
        final Task<Void> task = new Task<Void>() {
            @Override protected Void call() throws InterruptedException {
                Thread.sleep(3000);
                return null;
            }
        };

        primaryStage.setTitle("AssoInvoice");
        primaryStage.getIcons().add(new Image(getClass().getResource("res/icon.png").toString()));
        // On macOS the default application menu is replaced, and fixed positions in it are
        // relabeled: item 0 and item 6, whose action becomes the quit prompt below.
        if(DesktopApi.getOs()== DesktopApi.EnumOS.macos) {
            MenuToolkit tk = MenuToolkit.toolkit();
            final Menu defaultApplicationMenu = tk.createDefaultApplicationMenu("AssoInvoice");
            tk.setApplicationMenu(defaultApplicationMenu);
            defaultApplicationMenu.getItems().get(0).setText("Informazioni su AssoInvoice");
            defaultApplicationMenu.getItems().get(6).setText("Chiudi");
            defaultApplicationMenu.getItems().get(6).setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    Optional<ButtonType> result = functions.alert("AssoInvoice", "Si desidera uscire?", "", functions.imageViewLogo, Alert.AlertType.CONFIRMATION, true);
                    // Only an OK answer quits: the temp folder is passed to deleteAllTmp, the
                    // JavaFX runtime is stopped, then the JVM exits. Any other answer consumes the
                    // event so the menu action goes no further.
                    if (result.get() == ButtonType.OK) {
                        functions.deleteAllTmp(new File(functions.getPathTmp()));
                        Platform.exit();
                        System.exit(0);
                    }else
                        event.consume();
                }
            });
        }
        // The lambda becomes the InitCompletionHandler; it runs inside the task's state listener,
        // so on the JavaFX thread once the three-second wait has succeeded.
        showSplash(
                primaryStage,
                task,
                () -> {
                    // Any exception is shown to the user; the main window then still opens, unless
                    // it was already being built when the exception came.
                    try {
                        /*
                          Al termine completato loading delle risorse ...
                        */
                        Functions myFunctions = new Functions();
                        myFunctions.Logga("--------------------------------------------------------------------------------");
                        myFunctions.Logga("Inizio fase inizializzazione [" +  myFunctions.getVersion() + "]");
                        myFunctions.Logga("user.dir=" + System.getProperty("user.dir"));
                        myFunctions.Logga("SourceFolder=" + myFunctions.getSourceFolderFromSetup(""));
                        myFunctions.Logga("EnableSettings=" + myFunctions.getEnableSettingsFromSetup(true));

                        // Verifica se necessario copiare assoinvoice.properties in locale (se cambiata la versione)
                        myFunctions.Logga("Verifica se necessario copiare in locale assoinvoice.properties");
                        // When the stored in-use version differs from the current one, the
                        // properties file is copied with overwrite set, the stored version is
                        // updated, and this flag makes both stylesheet copies below overwrite too.
                        // With equal versions the flag stays false.
                        boolean bSovrascriviConEmbeddedFiles = false;
                        if (!myFunctions.getVersion().equalsIgnoreCase(myFunctions.getVersioneInUso())) {
                            bSovrascriviConEmbeddedFiles = true;
                            myFunctions.Logga("Copia in locale assoinvoice.properties");
                            myFunctions.CopiaFileResInLocaleSeNecessario("assoinvoice.properties", true);
                            myFunctions.setVersioneInUso(myFunctions.getVersion());
                        }

                        // Set only when the first stylesheet download fails; the second update
                        // then skips its download. For example, an unreachable first URL logs a
                        // warning, and the second stylesheet keeps its local copy.
                        boolean bErroreServer = false;

                        /**
                         * Verifica se necessario aggiornare da server il foglio di stile sviluppato da AssoSoftware
                         */
                        myFunctions.Logga("Copia in locale " + myFunctions.getXslAssoSoftwareWork() + " [SovrascriviConEmbeddedFiles=" + bSovrascriviConEmbeddedFiles + "]");
                        myFunctions.CopiaFileResInLocaleSeNecessario(myFunctions.getXslAssoSoftwareWork(), bSovrascriviConEmbeddedFiles );
                        myFunctions.Logga("url_xsl_assosoftware=" + myFunctions.getUrlXslAssoSoftware());
                        if (myFunctions.getUrlXslAssoSoftware() != null && !bErroreServer) {
                            // Downloads into the temp path. The file name is then taken from the
                            // last segment of the URL, so an address ending in style.zip gives
                            // style.zip, which is unzipped and then looked up as style.xsl.
                            if (myFunctions.downloadFile(myFunctions.getUrlXslAssoSoftware(), myFunctions.getPathTmp())) {
                                String strNomeFileAssoSoftware = FilenameUtils.getName(myFunctions.getUrlXslAssoSoftware());
                                /**
                                 * In caso sia un .zip ...
                                 */
                                if (strNomeFileAssoSoftware.contains(".zip")) {
                                    ZipFile zipFile = new ZipFile(myFunctions.getPathTmp() + "/" + strNomeFileAssoSoftware);
                                    extractAllInFolder(zipFile, myFunctions.getPathTmp());
                                    strNomeFileAssoSoftware = strNomeFileAssoSoftware.replaceAll(".zip", ".xsl");
                                }
                                // The result is read by sign: positive means the working
                                // stylesheet was updated, negative means the source file was not
                                // usable, zero means it was already current.
                                int nEsitoAggiornamento = myFunctions.VerificaAggiornamentoFoglioDiStile(myFunctions.getPathTmp(), strNomeFileAssoSoftware ,myFunctions.getXslAssoSoftwareWork());
                                if(nEsitoAggiornamento>0 )
                                    myFunctions.Logga("Il foglio di stile AssoSoftware è stato aggiornato dal server.");
                                else if (nEsitoAggiornamento<0 )
                                    myFunctions.Logga("Rilevato errore nel file sorgente, probabilmente lo zip non contiene il file corretto.");
                                else
                                    myFunctions.Logga("Il foglio di stile AssoSoftware è già aggiornato.");
                            } else {
                                myFunctions.Logga("Attenzione, non è possibile scaricare il foglio di stile AssoSoftware dal server.");
                                bErroreServer = true;
                            }
                        }

                        /**
                         * Verifica se necessario aggiornare da server il foglio di stile ministeriale
                         */
                        myFunctions.Logga("Copia in locale " + myFunctions.getXslMinisterialeWork() + " [SovrascriviConEmbeddedFiles=" + bSovrascriviConEmbeddedFiles + "]");
                        myFunctions.CopiaFileResInLocaleSeNecessario(myFunctions.getXslMinisterialeWork(), bSovrascriviConEmbeddedFiles );
                        myFunctions.Logga("url_xsl_ministeriale=" + myFunctions.getUrlXslMinisteriale());
                        if (myFunctions.getUrlXslMinisteriale() != null && !bErroreServer) {
                            if (myFunctions.downloadFile(myFunctions.getUrlXslMinisteriale(), myFunctions.getPathTmp())) {
                                String strNomeFileMinisteriale = FilenameUtils.getName(myFunctions.getUrlXslMinisteriale());
                                /**
                                 * In caso sia un .zip ...
                                 */
                                if (strNomeFileMinisteriale.contains(".zip")) {
                                    ZipFile zipFile = new ZipFile(myFunctions.getPathTmp() + "/" + strNomeFileMinisteriale);
                                    extractAllInFolder(zipFile, myFunctions.getPathTmp());
                                    strNomeFileMinisteriale = strNomeFileMinisteriale.replaceAll(".zip", ".xsl");
                                }
                                // Same sign convention as the first stylesheet. A failed download
                                // here does not set bErroreServer, since no later download depends
                                // on it.
                                int nEsitoAggiornamento = myFunctions.VerificaAggiornamentoFoglioDiStile(myFunctions.getPathTmp(), strNomeFileMinisteriale, myFunctions.getXslMinisterialeWork());
                                if(nEsitoAggiornamento>0 )
                                    myFunctions.Logga("Il foglio di stile ministeriale è stato aggiornato dal server.");
                                else if (nEsitoAggiornamento<0 )
                                    myFunctions.Logga("Rilevato errore nel file sorgente, probabilmente lo zip non contiene il file corretto.");
                                else
                                    myFunctions.Logga("Il foglio di stile ministeriale è già aggiornato.");
                            } else
                                myFunctions.Logga("Attenzione, non è possibile scaricare il foglio di stile ministeriale dal server.");
                        }
                        /**
                         * Impostazione del foglio di stile in uso
                         */
                        myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp() + myFunctions.getXslInUso());
                        // Both the full temp path and the bare file name are stored, so later
                        // readers of the settings node can use either.
                        settings.put("styleSheetsDefaulPath", myFunctions.getPathTmp() + myFunctions.getXslInUso());
                        settings.put("styleSheetsDefaulName", myFunctions.getXslInUso());

                        myFunctions.Logga("Fine fase inizializzazione");
                        myFunctions.Logga("--------------------------------------------------------------------------------");

                        // Called last, so the main window opens only after the stylesheet is set
                        // and stored; an exception anywhere above skips to the catch.
                        showMainStage();

                    } catch (Exception e) {
                        e.printStackTrace();
                        functions.alert("AssoInvoice", "Errore in fase di avvio", e.getLocalizedMessage(), functions.imageViewLogo, Alert.AlertType.ERROR, true);
                        if (mainStage == null) {
                            try {
                                showMainStage();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
        new Thread(task).start();
    }

    /**
     * Resolves each entry against the canonical destination folder. An entry is extracted only
     * when the resolved path stays inside it: an entry named ../x.xsl resolves to the parent
     * folder and is silently skipped, while sub/x.xsl is extracted.
     */
    private static void extractAllInFolder(ZipFile zipFile, String destPath) throws ZipException, IOException
    {
        File base = new File(destPath).getCanonicalFile();
        for (Object o : zipFile.getFileHeaders()) {
            FileHeader header = (FileHeader) o;
            File target = new File(base, header.getFileName()).getCanonicalFile();
            if (target.toPath().startsWith(base.toPath()))
                zipFile.extractFile(header, destPath);
        }
    }

    private void showSplash(final Stage initStage,Task<?> task,InitCompletionHandler initCompletionHandler)
    {
        // Only the SUCCEEDED state is handled; a failed or cancelled task leaves the splash up and
        // never calls the handler. The listener is attached before the task thread starts in
        // start, so the transition cannot be missed.
        task.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED)
            {
                initStage.toFront();
                // The root fades linearly from opaque to clear over 1.5 seconds, and the stage is
                // hidden only when the fade finishes.
                FadeTransition fadeSplash = new FadeTransition(new Duration(1500), initStage.getScene().getRoot());
                fadeSplash.setFromValue(1.0);
                fadeSplash.setToValue(0.0);
                fadeSplash.setCycleCount(1);
                fadeSplash.setInterpolator(Interpolator.LINEAR);
                fadeSplash.setOnFinished(actionEvent -> initStage.hide());
                fadeSplash.play();

                // Called right after the fade starts, not when it ends, so the startup routine
                // runs while the splash is still visible.
                initCompletionHandler.complete();
            }
        });

        // A transparent fill lets the rounded corners of splashLayout show without a rectangular
        // background.
        Scene splashScene = new Scene(splashLayout, Color.TRANSPARENT);
        initStage.setScene(splashScene);
        initStage.setResizable(false);
        initStage.resizableProperty().setValue(Boolean.FALSE);
        initStage.centerOnScreen();
        // initStyle must be called before the stage is first shown, which is why it comes before
        // show.
        initStage.initStyle(StageStyle.TRANSPARENT);
        // On Linux the mouse cursor is hidden while it is over the splash.
        if (DesktopApi.getOs()==DesktopApi.EnumOS.linux) {
            initStage.getScene().setCursor(Cursor.NONE);
        }
        initStage.setAlwaysOnTop(true);
        initStage.show();
    }

    /**
     * Assigns mainStage before anything else, so the error handler in start can tell whether this
     * method was already reached.
     */
    private void showMainStage() throws Exception
    {
        mainStage=new Stage(StageStyle.DECORATED);
        mainStage.setTitle("AssoInvoice");
        mainStage.setHeight(700);
        mainStage.setMinHeight(700);
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        // Outside macOS the window's width and minimum width are half the primary screen's visual
        // width (960 on a 1920-wide screen), and the icon is set. On macOS the width is fixed at
        // 920 with a minimum of 700.
        if(DesktopApi.getOs()!= DesktopApi.EnumOS.macos) {
            mainStage.setWidth(primaryScreenBounds.getWidth()/2);
            mainStage.setMinWidth(primaryScreenBounds.getWidth()/2);
            mainStage.getIcons().add(new Image(getClass().getResource("res/icon.png").toString()));
        }
        else {
            mainStage.setWidth(920);
            mainStage.setMinWidth(700);
        }
        // The main view receives the shared helper instance, not the one the startup routine
        // created, and builds its content into this stage.
        ViewMain main = new ViewMain(functions);
        main.start(mainStage);
    }

    /**
     * The callback showSplash invokes once, on the JavaFX thread, when the splash task succeeds.
     */
    public interface InitCompletionHandler
    {
        void complete();
    }
}
