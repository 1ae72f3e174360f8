import entities.Invoice;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.controlsfx.control.PopOver;
import utility.DesktopApi;
import utility.Functions;
import utility.Sign;

public class ViewMain extends Application {

	//Version
	private static String applicationVersion;
	
	//Functions
	private Functions myFunctions; 
	private Sign sign = new Sign();
		
	// main form
	private Scene sceneMain= new Scene(new Group(), colAzzurroTenue);

	//Preference 
	private static Preferences settings = preferences.node("settings");
	
	/**
	 * Each popover is created once per ViewMain and reused. Every Show method reconfigures it and
	 * swaps its content node, so a second call replaces the earlier content instead of opening
	 * another popover.
	 */
	private PopOver popOverPrint = new PopOver();
	private PopOver popOverVerifySign = new PopOver();
	private PopOver popOverAbout = new PopOver();
	private PopOver popOverGuide = new PopOver();
	private PopOver popOverAnteprimaAllegato = new PopOver();
	private PopOver popOverConfigProxy = new PopOver();
	
	
	private Stage mainStage = new Stage();

    /**
     * Replaced by a new Stage on every ShowCondizioniUso call, because modality and style can only
     * be set on a Stage before it is first shown.
     */
    Stage popupCondizioniUso = new Stage();

	
	/**
	 * Shows the signature data of filename in a popover anchored to nodeInvoke. Cursor changes are
	 * queued with Platform.runLater, so they run on the FX thread in the order they were posted,
	 * whichever thread calls this method.
	 */
	private void VerifySignMark(Node nodeInvoke,String filename) {	

		//Show wait indicator
		Platform.runLater(()-> { 			
			sceneMain.setCursor(Cursor.WAIT);
		});
		
		try {
			VBox vboxInfoSign = new VBox();
			vboxInfoSign=sign.verify(filename);

			//Hide wait indicator			
			Platform.runLater(()-> { 
				// Resets the cursor before the popover is built; the finally block queues the same
				// reset for the failure path.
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
	        // The returned VBox is wrapped in a TextFlow before it becomes the popover content.
	        popOverVerifySign.setContentNode(new TextFlow(vboxInfoSign));
	        popOverVerifySign.show(nodeInvoke); 
			
		} //End try
		catch(CMSException | IOException | ParseException | CertificateException | OperatorCreationException
				| InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException
				| TSPException eVerifySign) {
			// Only these checked exceptions become an error popover plus a console stack trace;
			// unchecked ones propagate to the caller, after the finally block has queued the
			// cursor reset.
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
	};
	

	/**
	 * Shows the print panel for files under nodeInvoke; nothing opens when createWindowPrint
	 * returns null.
	 */
	private void PrintDocument(Node nodeInvoke, List<String> files) {	
		VBox vboxPrint = new VBox();
		vboxPrint=createWindowPrint(files);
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
		Optional<ButtonType> result = myFunctions.alert("AssoInvoice", "Si desidera eliminare i settings di default?","", myFunctions.imageViewLogo, Alert.AlertType.CONFIRMATION,true);
		
		if (result.get() == ButtonType.OK){
			settings.remove("directoryDefault");	
			settings.remove("styleSheetsDefaulPath");
			settings.remove("styleSheetsDefaulName");	
			settings.remove("optMessageMoreFiles");	
		} else {
			event.consume();
		}
	}



	//Mostra legenda
	private void ShowLegends(Node node) {	

		// Each row is an icon from res/ next to this class plus a label. A missing image makes
		// getResource return null, and the toString call then throws NullPointerException. The
		// order of the final addAll is the display order.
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
        // Clicking outside closes the legend; the print and signature popovers do not set
        // auto-hide here.
        popOverGuide.setAutoHide(true);
        popOverGuide.setAutoFix(true);
        popOverGuide.setDetachable(false);
        popOverGuide.setContentNode(vboxLegends);
        popOverGuide.show(node); 
	}

	/**
	 * Builds the about panel: title with version and logo, contact text, links handed to
	 * DesktopApi, and the Java and JavaFX runtime versions.
	 */
	private void ShowInfoApp(Node node) {
		
		//Header Text (Title)
		String headerText="";
		if (applicationVersion != "") {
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
		// Negative top padding pulls each link 5 px up toward the label above it.
		linkEmailArxivar.setPadding(new Insets(-5, 0, 0, 0));
		linkEmailArxivar.setText("info@contoria.example");
		linkEmailArxivar.setFont(new Font("Arial", 12));
		linkEmailArxivar.setTooltip(new Tooltip("Inviaci una mail direttamente...")); 
		linkEmailArxivar.setStyle("-fx-focus-color: transparent;");

		linkEmailArxivar.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				try {
					// The URI literal is fixed, so URISyntaxException can only come from editing
					// it into an invalid form; a warning is then shown instead of opening the mail
					// client.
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
        popOverAbout.show(node); 
	}

	
	/**
	 * Anchored to mainStage rather than to a node; arrow size 0 hides the arrow. Nothing opens
	 * when createWindowAnteprimaAllegato returns null.
	 */
	private void ShowAllegati(Invoice item) {	
		VBox vboxAnteprimaAllegato = new VBox();
		vboxAnteprimaAllegato=createWindowAnteprimaAllegato(item);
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
		
		// APPLICATION_MODAL blocks input to the other windows, and showAndWait returns only after
		// this window closes. Undecorated means no title-bar close button, so closing depends on
		// the content or on code.
		popupCondizioniUso = new Stage();

		popupCondizioniUso.initModality(Modality.APPLICATION_MODAL);
		popupCondizioniUso.initStyle(StageStyle.UNDECORATED);

		popupCondizioniUso.setTitle("AssoInvoice");
		popupCondizioniUso.getIcons().add(new Image(getClass().getResource("res/icon.png").toString()));
		popupCondizioniUso.setIconified(false);
		popupCondizioniUso.setResizable(false);

	 	VBox vboxCondizioniUso = new VBox();
	 	vboxCondizioniUso=createWindowCondizioniUso(condizioniInUso);

		// The inline style gives the rounded background and gradient border; the scene then loads
		// ControlStyle.css on top of it.
		vboxCondizioniUso.setStyle("-fx-padding: 8; -fx-background-color: #CEE3ED; -fx-background-radius: 1em;"
				+ "-fx-border-width: 1.5; -fx-border-radius: 1em;"
				+ "-fx-border-color: linear-gradient(to bottom, #2EAFEB, derive(#2EAFEB, 50%));");
		
		// Fixed 800x600 size, kept by setResizable(false) above.
		Scene scene = new Scene(vboxCondizioniUso, 800, 600);
		scene.getStylesheets().add(getClass().getResource("res/ControlStyle.css").toExternalForm());
		
		popupCondizioniUso.setScene(scene);
		popupCondizioniUso.showAndWait();
		
	}

	//Show Config Proxy	
	private void ShowConfigProxy() {	
		VBox vboxConfigProxy = new VBox();
		vboxConfigProxy=createWindowConfigProxy();
		if (vboxConfigProxy != null) {
	        popOverConfigProxy.setAnimated(true);
	        popOverConfigProxy.setTitle("Configurazione connessione Internet");
	        popOverConfigProxy.setHeaderAlwaysVisible(true);
	        popOverConfigProxy.setCornerRadius(5);
	        popOverConfigProxy.setHideOnEscape(true);
	        // Auto-hide is off, so a click outside does not dismiss the proxy form while it is
	        // being filled in; Escape still closes it.
	        popOverConfigProxy.setAutoHide(false);
	        popOverConfigProxy.setAutoFix(true);
	        popOverConfigProxy.setDetachable(false);
	        popOverConfigProxy.setArrowSize(0);
	        popOverConfigProxy.setContentNode(vboxConfigProxy);
	        popOverConfigProxy.show(mainStage); //Window    
		}        
	}
	
}
