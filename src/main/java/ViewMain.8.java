import entities.Attachments;
import entities.Invoice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Base64;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebEngine;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import utility.Functions;

// --- Classe Main ---
public class ViewMain extends Application {
    private static WebEngine engine;
    private Functions myFunctions;
	
	private ListView<Invoice> listViewFatture = new ListView<Invoice>();

    private Font customFont = Font.loadFont(this.getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 16);
	
	private Label labelProgress = new Label();
    private ProgressBar pProgress = new ProgressBar();

	private Label lblTitleCedentePrestatore = new Label("Cedente prestatore...");
    private Label lblNomeFileSuDisco = new Label("...");

	private WebEngine webEngineAnteprima;

	private TextField tbProxyIndirizzoIP;
	private TextField tbProxyPorta;
	private TextField tbProxyUsername;
	private PasswordField tbProxyPassword;
	private VBox createWindowConfigProxy() {
		CheckBox chkUsaProxy = new CheckBox("Utilizza un server proxy per la connessione Internet");
		chkUsaProxy.setCursor(Cursor.HAND);
		// The box is set before the listener is added, and before the proxy fields exist, so the
		// listener never runs against null fields.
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
		btnConferma.setOnAction(
			(ActionEvent event) -> {
				_lambda$58(chkUsaProxy, event);
		});

		Button btnAnnulla = new Button("Annulla");
		btnAnnulla.getStyleClass().add("buttonConferma");
		btnAnnulla.setCursor(Cursor.HAND);
		btnAnnulla.setOnAction(
			(ActionEvent event) -> {
				_lambda$59(event);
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

		// The listener reacts only to later changes, so the initial enabled state of the fields is
		// applied here.
		tbProxyIndirizzoIP.setDisable(!chkUsaProxy.isSelected());
		tbProxyPorta.setDisable(!chkUsaProxy.isSelected());
		tbProxyUsername.setDisable(!chkUsaProxy.isSelected());
		tbProxyPassword.setDisable(!chkUsaProxy.isSelected());

		return vboxConfigProxy;
	}

	private void CaricaAllegatoInAnteprima(Attachments allegato) {
		String nomeNormalizzato;
		String nomeFileAllegato;
		String htmlMsg = "<b>Anteprima non disponibile</b><br>";
		Boolean bErroreAnteprima = false;

		//salvataggio file in directory temporanea...
		nomeNormalizzato = myFunctions.NormalizzaNomeFile(allegato.getNome());
		nomeFileAllegato = (myFunctions.getPathTmp()+nomeNormalizzato).replace("\\", "//");
		
		// If the normalized name cannot be written, the catch retries under a generated name.
		// Base64 decoding happens inside the try, but a malformed payload throws
		// IllegalArgumentException, which neither catch handles.
		try (FileOutputStream fos = new FileOutputStream(nomeFileAllegato)) {
			byte[] decoder = Base64.getMimeDecoder().decode(allegato.getAttachment());
			fos.write(decoder);
		} catch (IOException ex) {
			//se l'allegato non ha un nome valido, salvo l'allegato con un nome standard
			nomeNormalizzato = "allegato_" + Integer.toString(allegato.hashCode());
			if (allegato.getFormato() != null) {
				nomeNormalizzato = nomeNormalizzato.concat("." + allegato.getFormato());
			}
			nomeFileAllegato = (myFunctions.getPathTmp()+nomeNormalizzato).replace("\\", "//");
			try (FileOutputStream fos = new FileOutputStream(nomeFileAllegato)) {
				byte[] decoder = Base64.getMimeDecoder().decode(allegato.getAttachment());
				fos.write(decoder);				
			} catch (IOException ex2) {
				//errore durante il salvataggio dell'allegato nella cartella temporanea
				htmlMsg += "Errore durante il salvataggio dell'allegato nella cartella temporanea.<br>";
				bErroreAnteprima = true;
				// An empty name marks the save as failed; later steps that use the name are
				// skipped because the error flag is set.
				nomeFileAllegato = "";
			}			
		}
		
		// The format comes from getFormato() when set, otherwise from the saved file's extension,
		// otherwise "pdf". After a failed save the name is empty, so the format stays "pdf".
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

			// The viewer files are copied on every call, even when the save already failed. A
			// missing resource gives a null stream, and catching Exception rather than IOException
			// lets that case set the error too.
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
					// viewer.orig.js is the template and viewer.js is rebuilt from it each time,
					// so the placeholder is always present to replace.
					FileReader fr = new FileReader(fileViewerOrigJs.getAbsolutePath());
					String totalStr = "";
					BufferedReader br = new BufferedReader(fr);
					String s;
					while((s = br.readLine()) != null) {
						totalStr += s + System.lineSeparator();
					}
					br.close();
					totalStr = totalStr.replaceAll("INSERIRE_QUI_IL_NOME_FILE_PDF", "file:///"+nomeFileAllegato);
					FileWriter fw = new FileWriter(fileViewerJs.getAbsolutePath());
					fw.write(totalStr);
					fw.close();
				} catch (IOException ex) {
					htmlMsg += "Errore durante la valorizzazione del tag contenente il nome del file PDF.<br>";
					bErroreAnteprima = true;
				}
			}

			// viewer.html is loaded only when the copy and the placeholder step both succeeded.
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
			htmlMsg += "Formato del file " + allegato.getFormato() + " non supportato.";
			bErroreAnteprima = true;
		}
		// The error page is shown only on failure; on success the page loaded above stays.
		if (bErroreAnteprima == true) {
			webEngineAnteprima.loadContent(htmlMsg);
		}
	}
	
	private Pane loaderLayout;
	private Stage loaderStage;
	private Button btnPrint = new Button("", new ImageView(new Image(this.getClass().getResource("res/print.png").toString())));
	private Button btnExportFile = new Button("", new ImageView(new Image(this.getClass().getResource("res/download.png").toString())));		
	private Button btnPrintFile = new Button("", new ImageView(new Image(this.getClass().getResource("res/print.png").toString())));
	private Button btnVerifySign = new Button("", new ImageView(new Image(this.getClass().getResource("res/verifySign.png").toString())));
	private ContextMenu contextMenuApp = new ContextMenu();

	private void Loader() {
		ImageView imgLoader = new ImageView(new Image(this.getClass().getResource("res/loghi/logo.png").toString()));
		ImageView imgLoading = new ImageView(new Image(this.getClass().getResource("res/loadingSplash.gif").toString()));
		VBox vBoxLoader = new VBox();
		vBoxLoader.setSpacing(10);
		labelProgress.setAlignment(Pos.CENTER);
		labelProgress.setTextAlignment(TextAlignment.CENTER);
		labelProgress.setFont(customFont);
		labelProgress.setPrefWidth(380);
		// The field is replaced by a new bar on each call.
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
		// The transparent fill, together with the TRANSPARENT stage style, lets the rounded
		// corners of the layout show.
		Scene splashScene = new Scene(loaderLayout, Color.TRANSPARENT);

		// A bound progress property rejects setProgress, so it is unbound first; 1 shows a full
		// bar.
		pProgress.progressProperty().unbind();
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
		// initStyle must be called before show(), or the stage throws IllegalStateException.
		loaderStage.initStyle(StageStyle.TRANSPARENT);
		loaderStage.getScene().setCursor(Cursor.NONE);
		loaderStage.setAlwaysOnTop(true);
		loaderStage.show();
		// The WAIT cursor is set after the stage is shown, replacing the NONE cursor set above.
		Platform.runLater(()->{
			splashScene.setCursor(Cursor.WAIT);
		});		
	}
	
	/**
	 * Runs the stylesheet transform again for the selected invoice; nothing happens when no
	 * invoice is selected.
	 */
	private void RicaricaFatturaCorrente() {
		if (listViewFatture.getSelectionModel().getSelectedItem() != null) {
			Invoice fattura = (Invoice) listViewFatture.getSelectionModel().getSelectedItem();
			if (fattura != null) {
				String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()), fattura.getNomeFileSorgenteSuDisco());
				previewFiles(returnFilename);
			}
		}
	}

	private void _lambda$0(ObservableValue obs, Invoice ov, Invoice nv) {
		String metadatiCedentePrestatore = "";

		if (listViewFatture.getSelectionModel().getSelectedItem() != null) {
			contextMenuApp.hide();
			// The export, print-file and verify buttons work on one document, so they are disabled
			// when more than one row is selected.
			btnExportFile.setDisable((listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false));
			btnPrintFile.setDisable((listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false));
			btnVerifySign.setDisable((listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false));

			Invoice fattura = (Invoice) listViewFatture.getSelectionModel().getSelectedItem();
			if (fattura != null) {
				// This runs after the multi-selection rule and replaces it, so the verify button
				// depends only on the focused invoice: enabled for .p7m, .tsd or an X509
				// certificate.
				btnVerifySign.setDisable(!(fattura.getPathOriginale().toLowerCase().endsWith(".p7m") || fattura.getPathOriginale().toLowerCase().endsWith(".tsd") || fattura.getIsX509Certificate()));
				// P.IVA and cedente are called with isEmpty() directly and must be non-null; the
				// PEC, by contrast, is checked for null.
				String piva = (fattura.getPivaCedentePrestatore().isEmpty() ? "..." : fattura.getPivaCedentePrestatore());
				String cedentePrestatore = (fattura.getCedentePrestatore().isEmpty() ? "Non impostato" : fattura.getCedentePrestatore());
				// The title reads "Name (piva)" without a PEC, or "Name (piva - PEC)" with one.
				if ((fattura.getPECDestinatario() == null) || (fattura.getPECDestinatario().isEmpty())) {
					metadatiCedentePrestatore = " (" + piva + ")";
				} else {
					metadatiCedentePrestatore = " (" + piva +  " - " + fattura.getPECDestinatario() + ")";
				}
				lblTitleCedentePrestatore.setText(cedentePrestatore + metadatiCedentePrestatore);
				lblTitleCedentePrestatore.setTooltip(new Tooltip(cedentePrestatore + metadatiCedentePrestatore));
				lblNomeFileSuDisco.setText(myFunctions.NascondiDirDefault(fattura.getNomeFileSorgenteSuDisco()));

				String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()), fattura.getNomeFileSorgenteSuDisco());
				previewFiles(returnFilename);
			} else {
				myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
			}
		} else {
			btnExportFile.setDisable(true);
			btnPrintFile.setDisable(true);
			btnVerifySign.setDisable(true);

			lblTitleCedentePrestatore.setText("Cedente prestatore...");

			lblTitleCedentePrestatore.setTooltip(new Tooltip(""));
			lblNomeFileSuDisco.setText("...");
			// Clears the static engine, not webEngineAnteprima.
			engine.loadContent("");
		}
		// The print button is enabled only when more than one row is selected, the opposite of the
		// single-document buttons.
		btnPrint.setDisable((listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? false : true));
	}

}
