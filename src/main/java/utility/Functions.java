/*
 * Supports an invoice viewer. A working directory under the user's home, held in pathTmp, stores
 * assoinvoice.properties, the assoinvoice.log file, downloaded stylesheets, cached XML and HTML
 * outputs and the saved list, and the file-handling methods build their paths from it.
 * applyStyleSheetsXml turns an invoice XML into HTML with the XSLT named by styleSheetsFatt, which
 * must be set first. For the work stylesheet it first writes a reduced or extended copy in which
 * elements are removed and AltriDatiGestionali entries become Opz* elements. HTML files are
 * printed one after another through a WebView on the JavaFX thread, and the rest shows dialogs and
 * notifications, downloads files and persists a string list.
 */
package utility;

import entities.CTagDatiDDT;
import entities.CTagDatiOrdineAcquisto;
import entities.CTagNatura;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.Notifications;
import org.controlsfx.control.PopOver;
import org.ini4j.Ini;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Functions {

	/**
	 * Loaded from the class path when the instance is built; a missing resource makes getResource
	 * return null, and the constructor then fails with a NullPointerException.
	 */
	public ImageView imageViewWarning = new ImageView(
			Functions.class.getClassLoader().getResource("res/warning.png").toString());
	/**
	 * Logo used as the graphic of opt-out alerts and of notifications of type NONE.
	 */
	public ImageView imageViewLogo = new ImageView(
			Functions.class.getClassLoader().getResource("res/loghi/logo.png").toString());
	/**
	 * External-form URL of the stylesheet added to every dialog pane built by this class.
	 */
	public String cssStyle = Functions.class.getClassLoader().getResource("res/ControlStyle.css").toExternalForm();
	/**
	 * Window icon added to dialog stages on every OS except macOS.
	 */
	public Image iconDialog = new Image(Functions.class.getClassLoader().getResource("res/icon.png").toString());
	/**
	 * Working directory, ending in a slash; file names are appended to it directly, so the
	 * properties, log, cache and list files all live here. Set by the constructor and replaceable
	 * through setPathTmp.
	 */
	private String pathTmp;
	/**
	 * Path of the XSLT file that applyStyleSheetsXml opens. It must be set before that method is
	 * called; otherwise opening it throws, and the method returns an empty string.
	 */
	private String styleSheetsFatt;

	public String getPathTmp() {
		return pathTmp;
	}

	public void setPathTmp(String pathTmp) {
		this.pathTmp = pathTmp;
	}

	public String getStyleSheetsFatt() {
		return styleSheetsFatt;
	}

	public void setStyleSheetsFatt(String styleSheetsFatt) {
		this.styleSheetsFatt = styleSheetsFatt;
	}

	/**
	 * Constructor
	 */
	public Functions() {
		try {
			
			// The OS check chooses between the home directory and the class path root. The class
			// path root is decoded from URL form, so escaped characters such as %20 become plain
			// characters.
			if (DesktopApi.getOs() == DesktopApi.EnumOS.windows ||  DesktopApi.getOs() == DesktopApi.EnumOS.linux)
			{
				pathTmp = System.getProperty("user.home") + "/tmp/";
			}

			else
			{
				pathTmp = URLDecoder.decode(ClassLoader.getSystemClassLoader().getResource(".").getPath(), "UTF-8")
						+ "tmp/";
			}

			// This assignment runs after the branch, so pathTmp ends as the home directory plus
			// /tmp/ on every OS.
			pathTmp = System.getProperty("user.home") + "/tmp/";
			
			// Crea la directory tmp
			File pTmp = new File(pathTmp);
			// mkdir creates only the final directory level, so the parent must already exist; its
			// boolean result is not checked.
			if (!pTmp.exists())
				pTmp.mkdir();
		} catch (UnsupportedEncodingException e) {
			// Only decode can throw here. UTF-8 is a charset every Java platform must support, so
			// this catch is not expected to run.
			e.printStackTrace();
		}
	}

	/**
	 * Stampa i fogli di stile collezionati sulla stampante indicata.
	 * 
	 * @param files
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public void printFile_old(final List<String> files, Printer printer,Integer copies, PageOrientation orientation ) throws Exception {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < files.size(); i++) {
					WebView webViewPrint = new WebView();
					WebEngine enginePrint = webViewPrint.getEngine();

					
					PrinterJob job = PrinterJob.createPrinterJob();
					  job.setPrinter(printer);
					  job.getJobSettings().setCopies(copies);
					  
					  PageLayout pageLayout = printer.createPageLayout(Paper.A4, orientation, Printer.MarginType.DEFAULT);
					  job.getJobSettings().setPageLayout(pageLayout);
					  
					  File lFile = new File(files.get(i));
					  job.getJobSettings().setJobName(lFile.getName());
					
					Logga("prima enginePrint.load");
					enginePrint.load("file:///" + files.get(i));
					Logga("dopo nginePrint.load");

					enginePrint.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {

						@Override
						public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue,
								Worker.State newValue) {
							switch (newValue) {
							case SUCCEEDED:
								Logga("prima enginePrint.print");
								enginePrint.print(job);
								Logga("dopo enginePrint.print");
								Logga("prima job.endJob");
								job.endJob();
								Logga("dopo job.endJob");
								notifier("Stampa", "Procedura di stampa effettuata con successo!", Alert.AlertType.INFORMATION, 2000D);
								break;
							case FAILED:
								notifier("Attenzione", "Si è verificato un errore durante la procedura di stampa!", Alert.AlertType.WARNING, 1500D);
								break;
							default:
								break;
							}
						}
					});

				}
			}
		});
	}

	
	/**
	 * Stampa i fogli di stile collezionati sulla stampante indicata.
	 * 
	 * @param files
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public void printFile(final List<String> files,  final int  numFileToPrint,  final Printer printer,final Integer copies, final PageOrientation orientation ) throws Exception {
		// All the work runs inside runLater because WebView and WebEngine have to be created on
		// the JavaFX thread; the call itself returns at once.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// numFileToPrint is zero-based, but the log shows it one-based: index 0 of three
				// files logs [1 di 3].
				Logga("Richiesto printFile [" + (numFileToPrint + 1) + " di " + files.size() + "]");
				
					WebView webViewPrint = new WebView();
					WebEngine enginePrint = webViewPrint.getEngine();

					
					// A new job is created for each file and configured with the chosen printer,
					// the copy count, an A4 page in the given orientation and the file name as the
					// job name.
					PrinterJob job = PrinterJob.createPrinterJob();
					  job.setPrinter(printer);
					  job.getJobSettings().setCopies(copies);
					  
					  PageLayout pageLayout = printer.createPageLayout(Paper.A4, orientation, Printer.MarginType.DEFAULT);
					  job.getJobSettings().setPageLayout(pageLayout);
					  
					  File lFile = new File(files.get(numFileToPrint));
					  job.getJobSettings().setJobName(lFile.getName());

					enginePrint.load("file:///" + files.get(numFileToPrint));

					enginePrint.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {

						@Override
						public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue,
								Worker.State newValue) {
							switch (newValue) {
							case SUCCEEDED:
								// The job for this file is printed and ended before the next file
								// starts, so files go out in list order with one job open at a
								// time.
								enginePrint.print(job);
								job.endJob();
							    // The chain step: while files remain, the method calls itself with
							    // the next index, and that call posts another runnable. With three
							    // files the calls use indexes 0, 1 and 2, and the success
							    // notification appears only after index 2 has printed.
							    if (numFileToPrint < (files.size() - 1) )
							    {
               // Richiama il ciclo di stampa
									Logga("Ciclo di stampa NON terminato, richiama la funzione di stampa.");
									try {
										printFile(files, numFileToPrint + 1, printer, copies, orientation);
									} catch (Exception e) {
										e.printStackTrace();
									}
							    }
							    else
							    {
									Logga("Ciclo di stampa terminato.");
									notifier("Stampa", "Procedura di stampa effettuata con successo!", Alert.AlertType.INFORMATION, 2000D);
								}
								break;
							// A failed load ends the chain here, so later files in the list are
							// not printed and only a warning is shown.
							case FAILED:
								notifier("Attenzione", "Si è verificato un errore durante la procedura di stampa!", Alert.AlertType.WARNING, 1500D);
								break;
							default:
								break;
							}
						}
					});

				
			}
		});
		
	}

	/**
	 * Custom Alert
	 * 
	 * @param title
	 * @param headerText
	 * @param contentText
	 */
	public Optional<ButtonType> alert(String title, String headerText, String contentText, ImageView imageMessage, Alert.AlertType type, Boolean Modal) {
		
		// The alert is built and styled here. When Modal is true it is kept on top and shown with
		// showAndWait, which blocks until the alert closes and returns the button that was
		// pressed.
		Alert alert = new Alert(type);
		  alert.setGraphic(imageMessage);
		
		alert.setTitle(title);
		alert.setHeaderText(headerText);
		
		if (contentText !="")
		  alert.setContentText(contentText);

		DialogPane dialogPane = alert.getDialogPane();
		// The stage is reached through the dialog pane's scene, so the window icon can be set
		// before the alert is shown.
		Stage dialog = (Stage)dialogPane.getScene().getWindow();
		// Setta l'icona del dialog se non è macos
		if (DesktopApi.getOs() != DesktopApi.EnumOS.macos)
		{
			dialog.getIcons().add(iconDialog);
		}		
		
		// Setta lo stile del dialog
		dialogPane.getStylesheets().add(cssStyle);
		
		// result stays null for a non-modal alert because show returns at once. Callers must treat
		// null, not an empty Optional, as meaning there is no answer.
		Optional<ButtonType> result = null;
		if (Modal)
		{
			dialog.setAlwaysOnTop(true);
		 result = alert.showAndWait();
		}
		else
			alert.show();
		  
		return result;
	}


	/**
	 * Custom Alert with ChecBox
	 * 
	 * @param title
	 * @param headerText
	 * @param contentText
	 */
	@SuppressWarnings("unused")
	public Alert alertWithOptOut( String title, String headerText, String contentText, Alert.AlertType type,  String optOutMessage,  Callback<Boolean, Void> optOutAction, ButtonType... buttonTypes) {
		// The alert is returned unshown, so the caller chooses how and when to show it.
		Alert alert = new Alert(type);
		Stage dialog = (Stage)alert.getDialogPane().getScene().getWindow();
        // Setta l'icona del dialog se non è macos
		if (DesktopApi.getOs() != DesktopApi.EnumOS.macos)
		{	
			dialog.getIcons().add(iconDialog);
		}		
		
		// The dialog pane is replaced by one whose details control is a checkbox. DialogPane calls
		// createDetailsButton to build its expand control, so the opt-out box appears in that
		// place. optOutAction receives true or false each time the box is toggled.
		alert.setDialogPane(new DialogPane() {
			     @Override
			     protected Node createDetailsButton() {
			          CheckBox optOut = new CheckBox();
			                    optOut.setText(optOutMessage);
			                    optOut.setOnAction( e -> optOutAction.call( optOut.isSelected()));
			           return optOut;
			     	}
		});

		alert.getDialogPane().getButtonTypes().addAll(buttonTypes);
		// An empty Group as expandable content is what makes the pane create its details control
		// at all; without it the checkbox would not appear.
		alert.getDialogPane().setExpandableContent(new Group());
		alert.getDialogPane().setExpanded(true);
		alert.setGraphic( imageViewLogo);
		alert.setTitle(title);
		alert.setHeaderText(headerText);
		
		if (contentText !="")
		  alert.setContentText(contentText);

		alert.getDialogPane().getStylesheets().add( cssStyle);

		return alert;
	}
	
	
	/**
	 * 
	 * Mostra una notifica
	 * 
	 * @param pTitle
	 * @param pMessage
	 * @param type
	 */
	public void notifier(String pTitle, String pMessage, Alert.AlertType type, double duration) {
		// The notification is displayed inside runLater, so it appears on the JavaFX thread
		// whatever thread calls notifier, for example the print listener.
		Notifications notifications = Notifications.create();

		// duration is in milliseconds: 2000D hides the popup after two seconds.
		Duration myDuration = new Duration(duration);
		notifications.hideAfter(myDuration);

		Platform.runLater(() -> {
			switch (type) {
			// NONE and CONFIRMATION both use the plain show, and only NONE adds the logo graphic.
			// The other types use the matching styled variant, and any further type shows nothing.
			case NONE: {
				notifications.graphic(imageViewLogo);
				notifications.title(pTitle).text(pMessage).show();
				break;
			}
			case INFORMATION:
				notifications.title(pTitle).text(pMessage).showInformation();
				break;
			case WARNING:
				notifications.title(pTitle).text(pMessage).showWarning();
				break;
			case CONFIRMATION:
				notifications.title(pTitle).text(pMessage).show();
				break;
			case ERROR:
				notifications.title(pTitle).text(pMessage).showError();
				break;
			default:
				break;
			}
		});
	}

	/**
	 * Apri finestra Pop UP
	 * 
	 * @param node
	 * @param location
	 * @param contentNode
	 * @param hideOnEscape
	 * @param autoHide
	 * @return popup
	 */
	public static PopOver popover(Node node, PopOver.ArrowLocation location, Collection<Node> contentNode,
			Boolean hideOnEscape, Boolean autoHide) {
		// The content nodes are laid out in one row with 5px spacing and 10px padding. The popover
		// is shown anchored to node straight away and is returned so the caller can hide it later.
		HBox hPopOver = new HBox();
		hPopOver.setSpacing(5);
		hPopOver.setPadding(new Insets(10, 10, 10, 10));
		hPopOver.setAlignment(Pos.CENTER_LEFT);
		hPopOver.getChildren().clear();
		hPopOver.getChildren().addAll(contentNode);

		PopOver popover = new PopOver();
		popover.setCornerRadius(5);
		popover.setHideOnEscape(hideOnEscape);
		popover.setAutoHide(autoHide);
		popover.setArrowLocation(location);
		popover.setContentNode(hPopOver);
		popover.show(node);

		return popover;
	}

	/**
	 * 
	 * @param filename
	 * @return
	 */
	public String getFilenameWithoutExtension(String filename) {
		String returnFilename = filename;

		// The name is cut at the last dot only when that dot is not the first character.
		// report.v2.xml gives report.v2, while .hidden and a name without dots come back
		// unchanged.
		int pos = filename.lastIndexOf(".");
		if (pos > 0) {
			returnFilename = filename.substring(0, pos);
		}

		return returnFilename;
	}

	/**
	 * Legge la versione a partire da properties
	 * 
	 * @return
	 * @throws IOException
	 */
	public String getVersion() throws IOException {
		// The version key is read from the version.properties resource on the class path; an
		// IOException while loading gives an empty string.
		InputStream is = getClass().getResourceAsStream("/res/version.properties");

		Properties prop = new Properties();

		try {
			prop.load(is);
			is.close();
			return prop.getProperty("version").trim();

		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * This getter and the ones below re-read assoinvoice.properties from pathTmp on every call, so
	 * a value written by a setter is seen at once. When the file cannot be opened or read, this
	 * method returns null.
	 */
	public String getUrlXslAssoSoftware() {
		String strRis = null;

		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();
			strRis = prop.getProperty("url_xsl_assosoftware").trim();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strRis;
	}

	/**
	 * Returns the stored file name of the local working copy of the stylesheet.
	 * applyStyleSheetsXml checks whether styleSheetsFatt contains this name to decide whether to
	 * preprocess the XML.
	 */
	public String getXslAssoSoftwareWork() {
		String strRis = null;

		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();
			strRis = prop.getProperty("xsl_assosoftware_work").trim();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strRis;
	}

	/**
	 * Reads url_xsl_ministeriale and returns null on the same read failures as the getters above.
	 */
	public String getUrlXslMinisteriale() {
		String strRis = null;

		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();
			strRis = prop.getProperty("url_xsl_ministeriale").trim();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strRis;
	}

	/**
	 * Reads xsl_ministeriale_work and returns null when the file cannot be read.
	 */
	public String getXslMinisterialeWork() {
		String strRis = null;

		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();
			strRis = prop.getProperty("xsl_ministeriale_work").trim();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strRis;
	}

	/**
	 * Reads the xls_in_uso key, which is the same key that setXslInUso writes.
	 */
	public String getXslInUso() {
		String strRis = null;

		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();
			strRis = prop.getProperty("xls_in_uso").trim();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strRis;
	}

	/**
	 * Read-modify-write: all existing keys are loaded, one is set, and the whole file is
	 * rewritten, so the other settings are kept. If the file is missing, the FileInputStream
	 * throws first and nothing is written. Every setter below follows this pattern, and
	 * Properties.store also puts a timestamp comment at the top of the file.
	 */
	public void setXslInUso(String valore) {
		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();

			// The output stream is opened only after the input has been read and closed, because
			// opening it truncates that same file.
			OutputStream os = new FileOutputStream(pathTmp + "assoinvoice.properties");

			// set the properties value
			prop.setProperty("xls_in_uso", valore);

			// save properties to file
			prop.store(os, "");
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Torna Completa o Semplificata
	 * 
	 * @return
	 */
	public String getVisualizzazioneInUso() {
		// applyStyleSheetsXml lowercases this value and looks for semplificata or completa inside
		// it, so any casing selects the mode.
		String strRis = null;

		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();
			strRis = prop.getProperty("visualizzazione_in_uso").trim();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strRis;
	}

	/**
	 * Setta Completa o Semplificata
	 * 
	 * @param valore
	 */
	public void setVisualizzazioneInUso(String valore) {
		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();

			OutputStream os = new FileOutputStream(pathTmp + "assoinvoice.properties");

			// set the properties value
			prop.setProperty("visualizzazione_in_uso", valore);

			// save properties to file
			prop.store(os, "");
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The null check guards trim, so a missing key or an unreadable file yields an empty string.
	 */
	public String getVersioneInUso() {
		String strRis = "";

		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();
			String strRisTmp = prop.getProperty("versione_in_uso");

			if (strRisTmp != null)
				strRis = strRisTmp.trim();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strRis;
	}

	public void setVersioneInUso(String valore) {
		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();

			OutputStream os = new FileOutputStream(pathTmp + "assoinvoice.properties");

			// set the properties value
			prop.setProperty("versione_in_uso", valore);

			// save properties to file
			prop.store(os, "");
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like getVersioneInUso, this gives an empty string when the key is missing or the file cannot
	 * be read.
	 */
	public String getCondizioniUso() {
		String strRis = "";

		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();
			String strRisTmp = prop.getProperty("condizioni_uso");

			if (strRisTmp != null)
				strRis = strRisTmp.trim();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strRis;
	}

	public void setCondizioniUso(String valore) {
		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();

			OutputStream os = new FileOutputStream(pathTmp + "assoinvoice.properties");

			// set the properties value
			prop.setProperty("condizioni_uso", valore);

			// save properties to file
			prop.store(os, "");
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the text true, in any casing, enables the proxy; a missing key, any other text or an
	 * unreadable file gives false. setProxyAbilitato writes True or False, which lowercase back to
	 * a match here.
	 */
	public boolean getProxyAbilitato() {
		boolean bRis = false;

		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();
			String strRisTmp = prop.getProperty("ProxyAbilitato");

			if (strRisTmp != null)
				bRis = strRisTmp.toLowerCase().contentEquals("true") ? true : false;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bRis;
	}

	public void setProxyAbilitato(boolean valore) {
		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();

			OutputStream os = new FileOutputStream(pathTmp + "assoinvoice.properties");

			// set the properties value
			prop.setProperty("ProxyAbilitato", valore ? "True" : "False");

			// save properties to file
			prop.store(os, "");
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This host feeds the http.proxyHost system property in downloadFile.
	 */
	public String getProxyIndirizzoIP() {
		String strRis = "";

		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();
			String strRisTmp = prop.getProperty("ProxyIndirizzoIP");

			if (strRisTmp != null)
				strRis = strRisTmp.trim();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strRis;
	}

	public void setProxyIndirizzoIP(String valore) {
		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();

			OutputStream os = new FileOutputStream(pathTmp + "assoinvoice.properties");

			// set the properties value
			prop.setProperty("ProxyIndirizzoIP", valore);

			// save properties to file
			prop.store(os, "");
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The port is kept as a string and passed unchanged to http.proxyPort, so no numeric check
	 * happens here.
	 */
	public String getProxyPorta() {
		String strRis = "";

		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();
			String strRisTmp = prop.getProperty("ProxyPorta");

			if (strRisTmp != null)
				strRis = strRisTmp.trim();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strRis;
	}

	public void setProxyPorta(String valore) {
		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();

			OutputStream os = new FileOutputStream(pathTmp + "assoinvoice.properties");

			// set the properties value
			prop.setProperty("ProxyPorta", valore);

			// save properties to file
			prop.store(os, "");
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passed with the password to the Authenticator that downloadFile installs when the proxy is
	 * enabled.
	 */
	public String getProxyUsername() {
		String strRis = "";

		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();
			String strRisTmp = prop.getProperty("ProxyUsername");

			if (strRisTmp != null)
				strRis = strRisTmp.trim();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strRis;
	}

	public void setProxyUsername(String valore) {
		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();

			OutputStream os = new FileOutputStream(pathTmp + "assoinvoice.properties");

			// set the properties value
			prop.setProperty("ProxyUsername", valore);

			// save properties to file
			prop.store(os, "");
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stored value goes through CipherUtils.decrypt before trimming, which pairs with
	 * setProxyPassword storing the encrypted form.
	 */
	public String getProxyPassword() {
		String strRis = "";

		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();
			String strRisTmp = prop.getProperty("ProxyPassword");
			strRisTmp = CipherUtils.decrypt(strRisTmp);

			if (strRisTmp != null)
				strRis = strRisTmp.trim();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strRis;
	}

	public void setProxyPassword(String valore) {
		try {
			InputStream is = new FileInputStream(pathTmp + "assoinvoice.properties");

			Properties prop = new Properties();
			prop.load(is);
			is.close();

			OutputStream os = new FileOutputStream(pathTmp + "assoinvoice.properties");

			// encrypt the password
			String strRisTmp = CipherUtils.encrypt(valore);

			// A null result from encrypt is stored as an empty string, because Properties, being a
			// Hashtable, rejects null values.
			if (strRisTmp == null)
				strRisTmp = "";

			// set the properties value
			prop.setProperty("ProxyPassword", strRisTmp);

			// save properties to file
			prop.store(os, "");
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Reader preparePropertyFile(String file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		StringBuilder result = new StringBuilder();
		String line;

		boolean endingBackslash = false;

		while ((line = reader.readLine()) != null) {
			line = line.trim();

			if (endingBackslash && (line.isEmpty() || // if there was an ending
														// backslash in the
														// above line
					line.startsWith("#") || // Here we do not check for existing
											// comment-char after line, just
											// beginning.
					line.matches("^\\w+(\\.\\w+)*=")// new key=value-pair
			)) {
				// Our escaped multi-line was finished (first check: empty
				// line, second: comment, third: new key=value-pair).
				// Terminate it:
				result.append("\\\\");
			}

			if (line.endsWith("\\")) {
				endingBackslash = true;
				line = line.substring(0, line.length() - 1);
			} else {
				endingBackslash = false;
			}

			result.append(line.replace("\\", "\\\\"));
		}
		reader.close();

		if (endingBackslash) {
			// This means the file ends with a backslash. Terminate it.
			result.append("\\\\");
		}

		return new StringReader(result.toString());
	}

	/**
	 * Torna il SourceFolderFromSetup
	 * 
	 * @param strDefault
	 * @return
	 */
	public String getSourceFolderFromSetup(String strDefault) {
		// strDefault is returned only when reading or parsing setup.ini throws an IOException.
		// Once the file loads, the result is whatever the INI holds for SourceFolder in the
		// Settings section.
		String strRis = strDefault;

		byte[] data = null;

		try {
			// setup.ini is looked up in the process working directory (user.dir), not in pathTmp.
			data = Files.readAllBytes(Paths.get(System.getProperty("user.dir") + "/setup.ini"));
			// Backslashes become forward slashes before parsing, so a path written as C:\Data\In
			// is returned as C:/Data/In. The text is decoded and re-encoded with the platform
			// default charset.
			String contents = new String(data).replaceAll("\\\\", "/");

			InputStream stream = new ByteArrayInputStream(contents.getBytes());
			Ini ini = new Ini();
			ini.load(stream);

			strRis = ini.get("Settings", "SourceFolder");

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strRis;
	}

	/**
	 * Torna il EnableSettingsFromSetup
	 * 
	 * @param bDefault
	 * @return
	 */
	public boolean getEnableSettingsFromSetup(boolean bDefault) {
		boolean bRis = bDefault;

		byte[] data = null;

		try {
			data = Files.readAllBytes(Paths.get(System.getProperty("user.dir") + "/setup.ini"));
			String contents = new String(data).replaceAll("\\\\", "/");

			InputStream stream = new ByteArrayInputStream(contents.getBytes());
			Ini ini = new Ini();
			ini.load(stream);

			// Any casing of True enables the settings; bDefault is kept only when an IOException
			// occurs.
			bRis = ini.get("Settings", "EnableSettings").equalsIgnoreCase("True");

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bRis;
	}

	/**
	 * Se il file non esiste nella tempe locale lo copia dalla apposita cartella
	 * all'interno di risorse
	 * 
	 * @param nomeFile
	 * @param bSovrascrivi
	 */
	public void CopiaFileResInLocaleSeNecessario(String nomeFile, boolean bSovrascrivi) {
		try {
			File fileLocale = new File(pathTmp + nomeFile);
			// The class path resource /res/<nomeFile> is copied to pathTmp when the local file is
			// missing, or every time when bSovrascrivi is true. Otherwise an existing local file
			// is left as it is, so edits to it survive.
			if (!fileLocale.exists() || bSovrascrivi) {
				try (InputStream in = getClass().getResourceAsStream("/res/" + nomeFile);
						OutputStream writer = new BufferedOutputStream(new FileOutputStream(pathTmp + nomeFile))) {

					byte[] buffer = new byte[4096];
					int length;
					// read returns -1 at end of stream. The loop also goes on after a 0-byte read
					// and stops only at -1.
					while ((length = in.read(buffer)) >= 0) {
						writer.write(buffer, 0, length);
					}
					writer.flush();
					writer.close();
				}
			}

		} catch (Exception e) {
			// Every error, including a missing resource, is only printed, so the caller cannot
			// tell whether the copy took place.
			e.printStackTrace();
		}
	}

	/**
	 * Cancella dalla cartella temp i files di vecchie esecuzioni.
	 * 
	 * @param dir
	 * @return
	 */
	public boolean deleteAllTmp(File dir) {
		// Returns false when dir is missing or is not a directory. Otherwise the result is that of
		// the final delete of dir, which succeeds only if nothing was kept. So any kept file makes
		// the result false even though the cleanup ran.
		if (dir.exists() && dir.isDirectory()) {
			// loop directory to delete file
			for (File item : dir.listFiles()) {

				// Subdirectories are emptied one level deep: the files directly inside are
				// deleted, and the subdirectory itself goes only if that left it empty.
				if (item.isDirectory()) {

					// delete sub directory files
					for (File subItem : item.listFiles()) {
						subItem.delete();
					}

					// now delete empty directory
					item.delete();
				} else if (item.isFile()) {
					// Files whose names contain .xsl, .properties or .bin are kept, which
					// preserves the stylesheets, assoinvoice.properties and dbContrassegnate.bin
					// across cleanups. contains also matches names such as a.xslt.
					if (!item.getName().contains(".xsl") && !item.getName().contains(".properties")
							&& !item.getName().contains(".bin")) {
						// delete the file
						item.delete();
					}
				}
			}

			// now delete default directory
			return dir.delete();
		} else {
			return false;
		}
	}
	
	
	/**
	 * Cancella dalla cartella temp i files html
	 * 
	 * @param dir
	 * @return
	 */
	public boolean deleteHtmlTmp(File dir) {
		// Deletes top-level files whose names contain .html, then tries to delete dir. The return
		// value is that last delete, which is false whenever any other file or subdirectory
		// remains.
		if (dir.exists() && dir.isDirectory()) {
			// loop directory to delete file
			for (File item : dir.listFiles()) {

				if (item.isFile() && item.getName().contains(".html")) 
					item.delete();
			}

			// now delete default directory
			return dir.delete();
		} else {
			return false;
		}
	}	

	/**
	 * Funzione che rimuove alcuni tags specifici.
	 * 
	 */
	private void EliminaNodo(Document doc, String nomeNodo, String nomeNodoPadre1, String nomeNodoPadre2,
			String nomeNodoPadre3) {
		try {
			// Removes every element named nomeNodo whose ancestors match the given names, compared
			// ignoring case. The most specific filled name decides the depth: with nomeNodoPadre3
			// set, the parent, grandparent and great-grandparent must all match, and with all
			// three empty every element of that name goes. For example, Fax under Contatti under
			// CedentePrestatore is removed, while Fax elsewhere is kept.
			NodeList listNode = doc.getElementsByTagName(nomeNodo);

			for (int i = 0; i < listNode.getLength(); i++) {

				Element element = (Element) listNode.item(i);

				boolean bEliminaNodo = false;

				if (!nomeNodoPadre3.isEmpty()) {
					if (element.getParentNode().getNodeName().equalsIgnoreCase(nomeNodoPadre1)
							&& element.getParentNode().getParentNode().getNodeName().equalsIgnoreCase(nomeNodoPadre2)
							&& element.getParentNode().getParentNode().getParentNode().getNodeName()
									.equalsIgnoreCase(nomeNodoPadre3)) {
						bEliminaNodo = true;
					}
				} else if (!nomeNodoPadre2.isEmpty()) {
					if (element.getParentNode().getNodeName().equalsIgnoreCase(nomeNodoPadre1)
							&& element.getParentNode().getParentNode().getNodeName().equalsIgnoreCase(nomeNodoPadre2)) {
						bEliminaNodo = true;
					}
				} else if (!nomeNodoPadre1.isEmpty()) {
					if (element.getParentNode().getNodeName().equalsIgnoreCase(nomeNodoPadre1)) {
						bEliminaNodo = true;
					}
				} else {
					bEliminaNodo = true;
				}

				if (bEliminaNodo) {
					element.getParentNode().removeChild(element);

					// La lista è live e cambia dopo la rimozione:
					// ri-esegue la getElementsByTagName e parte dall'inizio
					listNode = doc.getElementsByTagName(nomeNodo);
					// Setting i to -1 lets the loop's i++ restart at 0 on the refreshed list, so
					// no element is skipped after a removal; each removal costs a new scan from
					// the start.
					i = -1;
				}
			}
		} catch (Exception e) {
			// An exception, for example a missing ancestor when the element sits higher than the
			// names given, stops the removal for this name and is only printed.
			e.printStackTrace();
		}
	}

	/**
	 * Rimuove AltriDatiGestionali tranne quello con un TipoDato specifico.
	 * Usato per eliminare i RiferimentoAmministrazione e, salvare AswRelStd.
	 * 
	 */
	private void EliminaNodoTranneConTipoDato(Document doc, String nomeNodo, String nomeNodoPadre1, String tipoDato) {
		// Removes each nomeNodo whose direct parent is nomeNodoPadre1, or every nomeNodo when that
		// name is empty, but keeps those with a direct TipoDato child equal to tipoDato ignoring
		// case. Called with AltriDatiGestionali, DettaglioLinee and AswRelStd, it drops every
		// line-level entry except the AswRelStd ones.
		try {
			NodeList listNode = doc.getElementsByTagName(nomeNodo);

			for (int i = 0; i < listNode.getLength(); i++) {

				Element element = (Element) listNode.item(i);

				boolean bEliminaNodo = false;

				if (!nomeNodoPadre1.isEmpty()) {
					if (element.getParentNode().getNodeName().equalsIgnoreCase(nomeNodoPadre1)) {
						bEliminaNodo = true;
					}
				} else {
					bEliminaNodo = true;
				}

				if (bEliminaNodo) {
					NodeList childNodes = element.getChildNodes();

					// Only direct children are checked, and the text is compared as it stands, so
					// whitespace around the value inside TipoDato prevents a match.
					for (int j = 0; j < childNodes.getLength(); j++) {
						if (childNodes.item(j).getNodeName().equalsIgnoreCase("TipoDato")
								&& childNodes.item(j).getTextContent().equalsIgnoreCase(tipoDato)) {
							bEliminaNodo = false;
							break;
						}
					}
				}

				if (bEliminaNodo) {
					element.getParentNode().removeChild(element);

					// La lista è live e cambia dopo la rimozione:
					// ri-esegue la getElementsByTagName e parte dall'inizio
					listNode = doc.getElementsByTagName(nomeNodo);
					i = -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Elimina questo tipo di nodi
	 * 
	 * <AltriDatiGestionali> <TipoDato>AswTratSco</TipoDato> <RiferimentoTesto> =
	 * Sconto 200,00# </RiferimentoTesto> </AltriDatiGestionali>
	 */
	private void EliminaNodoAltriDatiGestionali(Document doc, String tipoDato) {
		try {
			// Unlike EliminaNodoTranneConTipoDato, this removes only the entries whose TipoDato
			// matches, wherever they sit in the document.
			NodeList nodes = doc.getElementsByTagName("AltriDatiGestionali");

			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);

				boolean bEliminaNodo = false;

				NodeList childNodes = element.getChildNodes();

				for (int j = 0; j < childNodes.getLength(); j++) {
					if (childNodes.item(j).getNodeName().equalsIgnoreCase("TipoDato")
							&& childNodes.item(j).getTextContent().equalsIgnoreCase(tipoDato)) {
						bEliminaNodo = true;
						break;
					}
				}

				if (bEliminaNodo) {
					element.getParentNode().removeChild(element);

					// La lista è live e cambia dopo la rimozione:
					// ri-esegue la getElementsByTagName e parte dall'inizio
					nodes = doc.getElementsByTagName("AltriDatiGestionali");
					i = -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param element
	 * @param tipoDato
	 * @return
	 */
	private String GetRiferimentoTestoDaTipoDato(Element element, String tipoDato) {
		// Walks the direct children in order and returns the text of the first RiferimentoTesto
		// that follows a TipoDato equal to tipoDato; a RiferimentoTesto placed before that
		// TipoDato is ignored. With TipoDato AswRifRiga and RiferimentoTesto KitPadre #3#, the
		// result is KitPadre #3#. With no match the result is an empty string.
		String riferimentoTesto = "";
		boolean bTrovatoNodo = false;

		NodeList childNodes = element.getChildNodes();

		for (int j = 0; j < childNodes.getLength(); j++) {
			if (childNodes.item(j).getNodeName().equalsIgnoreCase("TipoDato")) {
				if (childNodes.item(j).getTextContent().equalsIgnoreCase(tipoDato)) {
					// The flag is never reset, so a later TipoDato with a different value does not
					// cancel the match.
					bTrovatoNodo = true;
				}
				;
			} else if (bTrovatoNodo && childNodes.item(j).getNodeName().equalsIgnoreCase("RiferimentoTesto")) {
				riferimentoTesto = childNodes.item(j).getTextContent();
				break;
			}
		}

		return riferimentoTesto;
	}

	/**
	 * 
	 * @param element
	 * @param tipoDato
	 * @return
	 */
	private int GetRiferimentoNumeroDaTipoDato(Element element, String tipoDato) {
		// Returns 0 when no matching RiferimentoNumero exists; an empty one is skipped and the
		// scan goes on.
		int riferimentoNumero = 0;
		boolean bTrovatoNodo = false;

		NodeList childNodes = element.getChildNodes();

		for (int j = 0; j < childNodes.getLength(); j++) {
			if (childNodes.item(j).getNodeName().equalsIgnoreCase("TipoDato")) {
				if (childNodes.item(j).getTextContent().equalsIgnoreCase(tipoDato)) {
					bTrovatoNodo = true;
				}
				;
			} else if (bTrovatoNodo && childNodes.item(j).getNodeName().equalsIgnoreCase("RiferimentoNumero")) {
				String strTmp = childNodes.item(j).getTextContent();

				// Text that is still not an integer after the cuts makes parseInt throw
				// NumberFormatException, and that exception reaches the caller's catch.
				if (!strTmp.isEmpty()) {
					// Taglia dopo un .
					int nPos = strTmp.indexOf('.');
					// The integer part is kept by cutting at the first dot and then at the first
					// comma: 12.00 gives 12, and 3,50 gives 3. A separator at position 0 is not
					// cut, so .5 reaches parseInt unchanged.
					if (nPos > 0)
						strTmp = strTmp.substring(0, nPos);

					// Taglia dopo un ,
					nPos = strTmp.indexOf(',');
					if (nPos > 0)
						strTmp = strTmp.substring(0, nPos);

					// Assegna il valore prima di 'ritornare'
					riferimentoNumero = Integer.parseInt(strTmp.trim());
					break;
				}
			}
		}

		return riferimentoNumero;
	}

	/**
	 * 
	 * @param element
	 * @param tipoDato
	 * @return
	 */
	private String GetRiferimentoDataDaTipoDato(Element element, String tipoDato) {

		// Does the same scan as GetRiferimentoTestoDaTipoDato, but for RiferimentoData. The text
		// is returned raw, without parsing, and is empty when nothing matches.
		String riferimentoTesto = "";
		boolean bTrovatoNodo = false;

		NodeList childNodes = element.getChildNodes();

		for (int j = 0; j < childNodes.getLength(); j++) {
			if (childNodes.item(j).getNodeName().equalsIgnoreCase("TipoDato")) {
				if (childNodes.item(j).getTextContent().equalsIgnoreCase(tipoDato)) {
					bTrovatoNodo = true;
				}
				;
			}
			else if (bTrovatoNodo && childNodes.item(j).getNodeName().equalsIgnoreCase("RiferimentoData")) {
				riferimentoTesto = childNodes.item(j).getTextContent();
				break;
			}
		}

		return riferimentoTesto;
	}

	/**
	 * 
	 * @param testo
	 * @return
	 */
	private String EstraiTagDaSharp(String testo) {
		// Returns the trimmed text between the first and second '#': Esente art. 10 #N4# gives N4.
		// A '#' at position 0, or no '#' at all, gives an empty string.
		String valore = "";

		try {
			// Se non trova # ritorna stringa vuota
			if (testo.indexOf('#') > 0) {

				// Preleva tutto il contenuto DOPO #
				valore = testo.substring(testo.indexOf('#') + 1);

				// Taglia tutto,compreso #, dal # che segue.
				valore = valore.substring(0, valore.indexOf('#'));

				valore = valore.trim();
			}

		} catch (Exception e) {
			// With only one '#', the second substring throws, but valore still holds the untrimmed
			// text after that '#', so abc #xyz returns xyz. A null testo also ends here and
			// returns an empty string.
			e.printStackTrace();
		}

		return valore;

	}

	/**
	 * 
	 * @param testo
	 * @return
	 */
	private String EstraiTestoSharp(String testo) {
		// Returns the trimmed text before the first '#': Esente art. 10 #N4# gives Esente art. 10.
		// With no '#' or a leading '#' the result is an empty string, so text without a tag is
		// dropped rather than kept.
		String valore = "";

		try {
			if (testo.indexOf('#') > 0) {
				valore = testo.substring(0, testo.indexOf('#')).trim();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return valore;

	}

	/**
	 * 
	 * @param element
	 * @param nomeTag
	 * @param nuovoValore
	 */
	private void ModificaValoreNatura(Element element, String nomeTag, String nuovoValore) {

		// Overwrites the text of every direct child named nomeTag, matched ignoring case, with
		// nuovoValore; deeper descendants are not touched.
		NodeList childNodes = element.getChildNodes();

		for (int j = 0; j < childNodes.getLength(); j++) {
			if (childNodes.item(j).getNodeName().equalsIgnoreCase(nomeTag)) {
				// salvo valore originale in classe tagNatura

				CTagNatura natura = new CTagNatura();
				natura.setVecchioTag(childNodes.item(j).getTextContent());
				natura.setNuovoTag(nuovoValore);

				childNodes.item(j).setTextContent(nuovoValore);
			}
		}
	}

	/**
	 * 
	 * @param doc
	 */
	private void ElaboraTagKit(Document doc) {

		// Regroups kit lines. Every AswRifRiga text containing KitPadre yields a kit number taken
		// from between the '#' signs. Every DettaglioLinee tagged exactly KitFiglio #n# is then
		// moved to sit right after the line tagged exactly KitPadre #n#.
		List<String> listLineePadre = new ArrayList<>();
		try {

			// Carica le righe padre
			NodeList nodes = doc.getElementsByTagName("AltriDatiGestionali");

			for (int i = 0; i < nodes.getLength(); i++) {

				// Estrare il valore di RiferimentoTesto in base al TipoDato richiesto
				String riferimentoTesto = GetRiferimentoTestoDaTipoDato((Element) nodes.item(i), "AswRifRiga");

				if (!riferimentoTesto.isEmpty() && riferimentoTesto.contains("KitPadre")) {

					// Ora estrai il riferimento contenutoo tra # #
					String tagEstratto = EstraiTagDaSharp(riferimentoTesto);
					listLineePadre.add(tagEstratto);

				}
			}

			if (listLineePadre.size() > 0) {
				for (String numeroLineaPadre : listLineePadre) {

					List<Element> listFigli = new ArrayList<>(); // Conterrà la lista dei figli

					/**
					 * Crea l'elenco dei figli
					 */
					NodeList dettagli = doc.getElementsByTagName("DettaglioLinee");

					// getElementsByTagName on a line searches all of its descendants, and one
					// matching AltriDatiGestionali is enough to mark the line as a child.
					for (int i = 0; i < dettagli.getLength(); i++) {
						// Preleva tutti gli AltriDatiGestionali presenti nella riga
						NodeList altriDati = ((Element) dettagli.item(i))
								.getElementsByTagName("AltriDatiGestionali");

						for (int j = 0; j < altriDati.getLength(); j++) {

							// Estrare il valore di RiferimentoTesto in base al TipoDato richiesto
							String riferimentoTesto = GetRiferimentoTestoDaTipoDato((Element) altriDati.item(j),
									"AswRifRiga");

							// The comparison is exact and case-sensitive, including the space
							// before '#': KitFiglio #7# matches kit 7, but KitFiglio#7# and
							// kitfiglio #7# do not.
							if (riferimentoTesto.equals("KitFiglio #" + numeroLineaPadre + "#")) {
								listFigli.add((Element) dettagli.item(i));
								break;
							}
						}
					}

					// Children are detached before the parent line is searched, so if no line
					// carries the matching KitPadre text they are not put back.
					for (Element e : listFigli) {
						e.getParentNode().removeChild(e);
					}

					/**
					 * Attacca i figli al padre di riferimento
					 */
					NodeList dettagli2 = doc.getElementsByTagName("DettaglioLinee");

					for (int i = 0; i < dettagli2.getLength(); i++) {
				
						// Preleva tutti gli AltriDatiGestionali presenti nella riga
						NodeList altriDati2 = ((Element) dettagli2.item(i))
								.getElementsByTagName("AltriDatiGestionali");

						for (int j = 0; j < altriDati2.getLength(); j++) {
							// Estrare il valore di RiferimentoTesto in base al TipoDato richiesto
							String riferimentoTesto = GetRiferimentoTestoDaTipoDato((Element) altriDati2.item(j),
									"AswRifRiga");

							if (riferimentoTesto.equals("KitPadre #" + numeroLineaPadre + "#")) {
								// Inserisci le righe dopo questa riga
								for (int z = listFigli.size() - 1; z >= 0; z--) {
									// Each child is inserted before the parent's next sibling,
									// last child first, which keeps their document order. With
									// children A and B and parent P, B goes in first (P, B), then
									// A (P, A, B). A null next sibling appends at the end.
									dettagli2.item(i).getParentNode().insertBefore(listFigli.get(z),
											dettagli2.item(i).getNextSibling());
								}
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @param doc
	 */
	private void ElaboraTagNaturaDettaglioLinee(Document doc) {
		try {
			// For each AltriDatiGestionali with TipoDato ASWCODIVA, the tag between '#' signs
			// replaces the Natura of the element that encloses that entry. A RiferimentoTesto of
			// Esente #N4# sets that line's Natura to N4, and an entry without a tag leaves Natura
			// as it is.
			NodeList nodes = doc.getElementsByTagName("AltriDatiGestionali");

			for (int i = 0; i < nodes.getLength(); i++) {

				// Estrare il valore di RiferimentoTesto in base al TipoDato richiesto
				String riferimentoTesto = GetRiferimentoTestoDaTipoDato((Element) nodes.item(i), "ASWCODIVA");

				if (!riferimentoTesto.isEmpty()) {
					// Ora estrai il riferimento contenuto tra # #
					String tagEstratto = EstraiTagDaSharp(riferimentoTesto);

					// Fai l'update, se non trova salta
					if (!tagEstratto.isEmpty())
						ModificaValoreNatura((Element) nodes.item(i).getParentNode(), "Natura", tagEstratto);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param doc
	 */
	private void ElaboraTagOpzPrezzoTotale(Document doc) {
		try {
			// For ASWTRIGA entries whose text contains #OS, #OC, #SO or #SM, an OpzPrezzoTotale
			// element is appended as the last child of the entry's parent. It holds the text
			// before the first '#'. Only these three-character prefixes are checked, so #OSX also
			// matches.
			NodeList nodes = doc.getElementsByTagName("AltriDatiGestionali");

			for (int i = 0; i < nodes.getLength(); i++) {
				// Estrare il valore di RiferimentoTesto in base al TipoDato richiesto
				String riferimentoTesto = GetRiferimentoTestoDaTipoDato((Element) nodes.item(i), "ASWTRIGA");

				if (!riferimentoTesto.isEmpty()) {
					// Se è una riga di OpzPrezzoTotale
					// "#OS#","#OC#","#SO#","#SM#"
					if (riferimentoTesto.contains("#OS") || riferimentoTesto.contains("#OC")
							|| riferimentoTesto.contains("#SO") || riferimentoTesto.contains("#SM")) {

						// Ora estrai il testo
						String testoEstratto = EstraiTestoSharp(riferimentoTesto);

						// Crea una riga di OpzPrezzoTotale sotto la riga corrente
						Element element = doc.createElement("OpzPrezzoTotale");
						element.setTextContent(testoEstratto);

						// The new element is not an AltriDatiGestionali, so appending it leaves
						// the live list and the loop bound unchanged.
						nodes.item(i).getParentNode().appendChild(element);

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param doc
	 */
	private void ElaboraTagOpzPrezzoTotale2(Document doc) {
		try {
			// Works like ElaboraTagOpzPrezzoTotale for the markers #NO, #VA and #DE; only the
			// extended copy runs it.
			NodeList nodes = doc.getElementsByTagName("AltriDatiGestionali");

			for (int i = 0; i < nodes.getLength(); i++) {
				// Estrare il valore di RiferimentoTesto in base al TipoDato richiesto
				String riferimentoTesto = GetRiferimentoTestoDaTipoDato((Element) nodes.item(i), "ASWTRIGA");

				if (!riferimentoTesto.isEmpty()) {
					// NO= NATURALE, VA = VALORE, DE= DESCRIZIONE
					if (riferimentoTesto.contains("#NO") || riferimentoTesto.contains("#VA")
							|| riferimentoTesto.contains("#DE")) {

						// Ora estrai il testo
						String testoEstratto = EstraiTestoSharp(riferimentoTesto);

						// Crea una riga di OpzPrezzoTotale sotto la riga corrente
						Element element = doc.createElement("OpzPrezzoTotale");
						element.setTextContent(testoEstratto);

						nodes.item(i).getParentNode().appendChild(element);

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param doc
	 */
	private void ElaboraTagOpzDescrizionePagamento(Document doc) {
		try {

			// An AswTipoPag entry needs both a RiferimentoTesto and a positive RiferimentoNumero,
			// the number being a one-based position among all DettaglioPagamento elements in the
			// document. With number 2 and three payment details, the text before '#' is appended
			// to the second one as OpzDescrizionePagamento. A number above the count is ignored.
			NodeList nodes = doc.getElementsByTagName("AltriDatiGestionali");

			for (int i = 0; i < nodes.getLength(); i++) {
				// Estrare il valore di RiferimentoTesto in base al TipoDato richiesto
				String riferimentoTesto = GetRiferimentoTestoDaTipoDato((Element) nodes.item(i), "AswTipoPag");
				// A RiferimentoNumero that is not an integer throws here, which ends the pass for
				// all remaining entries.
				int riferimentoNumero = GetRiferimentoNumeroDaTipoDato((Element) nodes.item(i), "AswTipoPag");

				if (!riferimentoTesto.isEmpty() && riferimentoNumero > 0) {

					// Preleva tutti gli DettaglioPagamento presenti
					NodeList nodes2 = doc.getElementsByTagName("DettaglioPagamento");

					if (riferimentoNumero <= nodes2.getLength()) {
						// Crea una riga di OpzDescrizionePagamento nel DettaglioPagamento indicato
						Element element = doc.createElement("OpzDescrizionePagamento");
						element.setTextContent(EstraiTestoSharp(riferimentoTesto));
						nodes2.item(riferimentoNumero - 1).appendChild(element);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param doc
	 */
	private void AggiungiTagNomeDocumento(Document doc, String nomeDocumento) {
		try {

			// Appends one NomeDocumento element with the same text as the last child of every
			// FatturaElettronicaHeader.
			NodeList nodes = doc.getElementsByTagName("FatturaElettronicaHeader");

			for (int i = 0; i < nodes.getLength(); i++) {
				// Crea una riga di NomeDocumento nell'header corrente
				Element element = doc.createElement("NomeDocumento");
				element.setTextContent(nomeDocumento);
				nodes.item(i).appendChild(element);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param doc
	 */
	private void ElaboraTagNaturaDatiRiepilogo(Document doc) {

		List<CTagNatura> listTagNatura = new ArrayList<>();

		try {

			// For each DatiRiepilogo, a RiferimentoNormativo of the form text #tag# is split: the
			// element keeps only the text, and the Natura sibling gets the tag. Non imponibile
			// #N3.1# leaves Non imponibile and sets Natura to N3.1. Without a tag, both stay
			// unchanged.
			NodeList nodes = doc.getElementsByTagName("DatiRiepilogo");

			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);

				CTagNatura tagNatura = new CTagNatura();

				// Estrai riferimento Natura
				int j;
				NodeList childNodes = element.getChildNodes();

				// When several RiferimentoNormativo children carry a tag, each one is stripped,
				// and the last tag found is the one written to Natura.
				for (j = 0; j < childNodes.getLength(); j++) {
					if (childNodes.item(j).getNodeName().equalsIgnoreCase("RiferimentoNormativo")) {
						String nuovoTag = EstraiTagDaSharp(childNodes.item(j).getTextContent());

						if (!nuovoTag.isEmpty()) {
							tagNatura.setNuovoTag(nuovoTag);
							tagNatura.setTestoRiferimento(EstraiTestoSharp(childNodes.item(j).getTextContent()));

							// Aggiorna il riferimento normativo togliendo il #xxx# in modo che pregga
							// l'ultima parte
							childNodes.item(j).setTextContent(EstraiTestoSharp(childNodes.item(j).getTextContent()));
						}
					}
				}

				// Se ho il tag allora faccio la sostituzione di natura
				if (!tagNatura.getNuovoTag().isEmpty()) {
					for (j = 0; j < childNodes.getLength(); j++) {
						if (childNodes.item(j).getNodeName().equalsIgnoreCase("Natura")) {
							// salvo valore originale in classe tagNatura
							tagNatura.setVecchioTag(childNodes.item(j).getTextContent());

							childNodes.item(j).setTextContent(tagNatura.getNuovoTag());

							listTagNatura.add(tagNatura);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param nodesListBody
	 * @param node
	 * @return
	 */
	private int CalcolaNumeroBody(NodeList nodesListBody, org.w3c.dom.Node node) {
		int numBody = 0;

		if (nodesListBody.getLength() > 1) {
			for (int i = 0; i < nodesListBody.getLength(); i++) {
				// In pratica devo capire se il tag è contenuto in FatturaElettronicaBody.
				int bodyPosition = node.compareDocumentPosition(nodesListBody.item(i));
				if ((bodyPosition & org.w3c.dom.Node.DOCUMENT_POSITION_CONTAINS) > 0) {
					numBody = i + 1;
					break;
				}
			}
		} else // Se c'è solo un body assumo che vi tutti i body
			numBody = 1;

		return numBody;
	}

	/**
	 * 
	 * @param doc
	 */
	private void ElaboraTagOpzPreLineaDatiDDT(Document doc) {
		List<CTagDatiDDT> listTagDatiDDT = new ArrayList<>();
		boolean bIsMultiBody = false;
		NodeList nodesListBody = doc.getElementsByTagName("FatturaElettronicaBody");

		if (nodesListBody != null && nodesListBody.getLength() > 1)
			bIsMultiBody = true;

		try {

			NodeList nodes = doc.getElementsByTagName("DatiDDT");

			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);

				CTagDatiDDT datiDDT = new CTagDatiDDT();
				
				datiDDT.setNumeroBody(bIsMultiBody ? CalcolaNumeroBody(nodesListBody, nodes.item(i)) : 1);

				NodeList childNodes = element.getChildNodes();

				for (int j = 0; j < childNodes.getLength(); j++) {
					if (childNodes.item(j).getNodeName().equalsIgnoreCase("NumeroDDT")) {
						datiDDT.setNumeroDDT(childNodes.item(j).getTextContent());
					} else if (childNodes.item(j).getNodeName().equalsIgnoreCase("DataDDT")) {
						datiDDT.setDataDDT(childNodes.item(j).getTextContent());
					} else if (childNodes.item(j).getNodeName().equalsIgnoreCase("RiferimentoNumeroLinea")) {
						datiDDT.addRiferimentoNumeroLinea(Integer.parseInt(childNodes.item(j).getTextContent().trim()));
					}

				}

				listTagDatiDDT.add(datiDDT);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		/*** Riscansione ***/

		if (listTagDatiDDT.size() > 0) {
			for (CTagDatiDDT datiDDT : listTagDatiDDT) {

				NodeList nodes = doc.getElementsByTagName("NumeroLinea");

				// Preleva tutti i NumeroLinea
				for (int i = 0; i < nodes.getLength(); i++) {

					int numeroBodyTagNumeroLinea = bIsMultiBody ? CalcolaNumeroBody(nodesListBody, nodes.item(i)) : 1;
					
					if (numeroBodyTagNumeroLinea == datiDDT.getNumeroBody()){

					// Mi preleva la linea.
					Element element = (Element) nodes.item(i);

					// Estraggo il riferimento alla linea
					Integer numeroLinea = Integer.parseInt(element.getTextContent().trim());

					// Se la linea corrente è tra quelli indicati in DATIDDT
					if (datiDDT.getRiferimentoNumeroLinea().contains(numeroLinea)
							|| datiDDT.getRiferimentoNumeroLinea().size() == 0) {
						// Crea una riga
						Element element2 = doc.createElement("OpzPreLineaDatiDDT");
						String strTmp = "D.D.T. " + datiDDT.getNumeroDDT();

						if (datiDDT.getDataDDT() != null)
							strTmp += " del " + datiDDT.getDataDDT();

						element2.setTextContent(strTmp);
						element.getParentNode().appendChild(element2);
					}

					// Uso il size() se è pari a zero devo supporre che ponga valido per tutte le
					// righe quindi esco.
					if (datiDDT.getRiferimentoNumeroLinea().size() == 0)
						break;
					}

				}
			}
		}
	}

	/**
	 * 
	 * @param doc
	 * @param tagSorgente
	 * @param tagDestinazione
	 * @param strEtichetta
	 */
	private void ElaboraTagOpzPreLineaDatiOrdineAcquisto(Document doc, String tagSorgente, String tagDestinazione,
			String strEtichetta) {
		List<CTagDatiOrdineAcquisto> listTagDatiOrdineAcquisto = new ArrayList<>();
		boolean bIsMultiBody = false;
		NodeList nodesListBody = doc.getElementsByTagName("FatturaElettronicaBody");

		if (nodesListBody != null && nodesListBody.getLength() > 1)
			bIsMultiBody = true;

		try {

			NodeList nodes = doc.getElementsByTagName(tagSorgente);

			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);

				CTagDatiOrdineAcquisto datiOrdineAcquisto = new CTagDatiOrdineAcquisto();
				
				datiOrdineAcquisto.setNumeroBody(bIsMultiBody ? CalcolaNumeroBody(nodesListBody, nodes.item(i)) : 1);

				NodeList childNodes = element.getChildNodes();

				for (int j = 0; j < childNodes.getLength(); j++) {
					if (childNodes.item(j).getNodeName().equalsIgnoreCase("IdDocumento")) {
						datiOrdineAcquisto.setIdDocumento(childNodes.item(j).getTextContent());
					} else if (childNodes.item(j).getNodeName().equalsIgnoreCase("Data")) {
						datiOrdineAcquisto.setData(childNodes.item(j).getTextContent());
					} else if (childNodes.item(j).getNodeName().equalsIgnoreCase("RiferimentoNumeroLinea")) {
						datiOrdineAcquisto
								.addRiferimentoNumeroLinea(Integer.parseInt(childNodes.item(j).getTextContent().trim()));
					}

					else if (childNodes.item(j).getNodeName().equalsIgnoreCase("CodiceCUP")) {
						datiOrdineAcquisto.setCodiceCUP(childNodes.item(j).getTextContent());
					} else if (childNodes.item(j).getNodeName().equalsIgnoreCase("CodiceCIG")) {
						datiOrdineAcquisto.setCodiceCIG(childNodes.item(j).getTextContent());
					}

				}

				listTagDatiOrdineAcquisto.add(datiOrdineAcquisto);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		/*** Riscansione ***/

		if (listTagDatiOrdineAcquisto.size() > 0) {
			for (CTagDatiOrdineAcquisto datiOrdineAcquisto : listTagDatiOrdineAcquisto) {

				NodeList nodes = doc.getElementsByTagName("NumeroLinea");
				
				for (int i = 0; i < nodes.getLength(); i++) {
					
					int numeroBodyTagNumeroLinea = bIsMultiBody ? CalcolaNumeroBody(nodesListBody, nodes.item(i)) : 1;
					
					if (numeroBodyTagNumeroLinea == datiOrdineAcquisto.getNumeroBody()){
					// Mi preleva la linea.
					Element element = (Element) nodes.item(i);

					// Estraggo il riferimento alla linea
					Integer numeroLinea = Integer.parseInt(element.getTextContent().trim());

					// Se la linea corrente è tra quelli indicati in DatiOrdineAcquisto
					if (datiOrdineAcquisto.getRiferimentoNumeroLinea().contains(numeroLinea)
							|| datiOrdineAcquisto.getRiferimentoNumeroLinea().size() == 0) {
						// Crea una riga
						Element element2 = doc.createElement(tagDestinazione);

						String strTmp = strEtichetta + " " + datiOrdineAcquisto.getIdDocumento();

						if (datiOrdineAcquisto.getData() != null)
							strTmp += " del " + datiOrdineAcquisto.getData();

						if (datiOrdineAcquisto.getCodiceCUP() != null)
							strTmp += " CUP:" + datiOrdineAcquisto.getCodiceCUP();

						if (datiOrdineAcquisto.getCodiceCIG() != null)
							strTmp += " CIG:" + datiOrdineAcquisto.getCodiceCIG();

						element2.setTextContent(strTmp);
						element.getParentNode().appendChild(element2);
					}

					// Uso il size() se è pari a zero devo supporre che ponga valido per tutte le
					// righe quindi esco.
					if (datiOrdineAcquisto.getRiferimentoNumeroLinea().size() == 0)
						break;
					}

				}
			}
		}
	}

	/**
	 * 
	 * @param doc
	 */
	private void ElaboraTagOpzPostLineaAswDichInt(Document doc) {
		try {
			// For each line, every AswDichInt entry adds an OpzPostLinea element at the end of
			// that line. Its text is Dichiarazione d'intento, then - Data: with the
			// RiferimentoData when present, - Prot: with the RiferimentoTesto, and - Prog: with
			// the RiferimentoNumero when it is above 0. This must run before the generators remove
			// the AswDichInt entries.
			NodeList nodes = doc.getElementsByTagName("DettaglioLinee");

			for (int i = 0; i < nodes.getLength(); i++) {

				// Mi preleva la linea.
				Element element = (Element) nodes.item(i);

				// Preleva tutti gli AltriDatiGestionali presenti nella linea
				NodeList nodes2 = element.getElementsByTagName("AltriDatiGestionali");

				// Cerca all'interno di una linea se presente il tag AswDichInt
				for (int j = 0; j < nodes2.getLength(); j++) {

					// Estrare il valore di RiferimentoTesto in base al TipoDato
					String riferimentoTesto = GetRiferimentoTestoDaTipoDato((Element) nodes2.item(j), "AswDichInt");

					if (!riferimentoTesto.isEmpty()) {
						// Ora estrai il testo
						String strTmp = "Dichiarazione d'intento";

						String riferimentoData = GetRiferimentoDataDaTipoDato((Element) nodes2.item(j), "AswDichInt");
						if (!riferimentoData.isEmpty())
							strTmp += " - Data:" + riferimentoData;

						strTmp += " - Prot:" + riferimentoTesto;

						int riferimentoNumero = GetRiferimentoNumeroDaTipoDato((Element) nodes2.item(j), "AswDichInt");
						if (riferimentoNumero > 0)
							strTmp += " - Prog:" + riferimentoNumero;

						// Crea una riga nella corrente linea
						Element element2 = doc.createElement("OpzPostLinea");
						element2.setTextContent(strTmp);
						element.appendChild(element2);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param inputFilename
	 * @param nomeFileSuDisco
	 * @return
	 */
	private String GeneraFileXML_esteso(File inputFilename, String nomeFileSuDisco) {
		Logga("Inizio GeneraFileXML_esteso [" + inputFilename.getAbsolutePath() + "]");

		// The cache name comes from NascondiDirDefault, giving for example Clienti - a.xml,
		// extension included, for a file inside the default directory. For a file outside it, the
		// base name without extension is used, and the output path is pathTmp plus that name plus
		// _esteso.xml.
		String fileNameEsteso = NascondiDirDefault(inputFilename.getAbsolutePath());

		if (fileNameEsteso.isEmpty())
			fileNameEsteso = getFilenameWithoutExtension(inputFilename.getName());

		String pathFileEsteso = pathTmp + fileNameEsteso + "_esteso.xml";

		File fileEsteso = new File(pathFileEsteso);

		// An existing output is reused without parsing again. Changes to the source invoice or to
		// this processing are therefore not seen until the cached file is deleted, for example by
		// deleteAllTmp.
		if (!fileEsteso.exists()) {

			try {
				FileInputStream inputTmp = new FileInputStream(inputFilename);

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// Non risolve entità esterne
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// The parser resolves neither external general nor parameter entities and does not
				// load external DTDs, so the invoice is read from its own bytes only.
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

				Document doc = dBuilder.parse(inputTmp);

				// optional, but recommended
				doc.getDocumentElement().normalize();

				// Element removal runs first, then the Elabora steps turn AltriDatiGestionali
				// entries into Opz* elements, and only after that are the source entries deleted.
				// Swapping the last two would leave the Elabora steps nothing to read.
				EliminaNodo(doc, "IdTrasmittente", "DatiTrasmissione", "", "");
				EliminaNodo(doc, "ProgressivoInvio", "DatiTrasmissione", "", "");
				EliminaNodo(doc, "FormatoTrasmissione", "DatiTrasmissione", "", "");
				EliminaNodo(doc, "ContattiTrasmittente", "DatiTrasmissione", "", "");
				EliminaNodo(doc, "ContattiTrasmittente", "DatiTrasmissione", "", "");

				EliminaNodo(doc, "Titolo", "Anagrafica", "DatiAnagrafici", "CedentePrestatore");
				EliminaNodo(doc, "CodEORI", "Anagrafica", "DatiAnagrafici", "CedentePrestatore");
				EliminaNodo(doc, "AlboProfessionale", "DatiAnagrafici", "CedentePrestatore", "");
				EliminaNodo(doc, "ProvinciaAlbo", "DatiAnagrafici", "CedentePrestatore", "");
				EliminaNodo(doc, "NumeroIscrizioneAlbo", "DatiAnagrafici", "CedentePrestatore", "");
				EliminaNodo(doc, "DataIscrizioneAlbo", "DatiAnagrafici", "CedentePrestatore", "");

				EliminaNodo(doc, "IscrizioneREA", "CedentePrestatore", "", "");

				EliminaNodo(doc, "Fax", "Contatti", "CedentePrestatore", "");

				EliminaNodo(doc, "Titolo", "Anagrafica", "DatiAnagrafici", "RappresentanteFiscale");

				EliminaNodo(doc, "Titolo", "Anagrafica", "DatiAnagrafici", "CessionarioCommittente");

				EliminaNodo(doc, "BolloVirtuale", "DatiBollo", "DatiGeneraliDocumento", "DatiGenerali");

				EliminaNodo(doc, "DatiConvenzione", "DatiGenerali", "", "");
				EliminaNodo(doc, "DatiRicezione", "DatiGenerali", "", "");

				EliminaNodo(doc, "DatiAnagraficiVettore", "DatiTrasporto", "DatiGenerali", "");

				EliminaNodo(doc, "FatturaPrincipale", "DatiGenerali", "", "");

				EliminaNodo(doc, "DatiVeicoli", "", "", "");

				EliminaNodo(doc, "AlgoritmoCompressione", "Allegati", "", "");
				EliminaNodo(doc, "FormatoAttachment", "Allegati", "", "");

				ElaboraTagKit(doc);
				ElaboraTagNaturaDettaglioLinee(doc);

				ElaboraTagOpzPrezzoTotale(doc);
				ElaboraTagOpzPrezzoTotale2(doc);
				ElaboraTagNaturaDatiRiepilogo(doc);

				ElaboraTagOpzDescrizionePagamento(doc);

				ElaboraTagOpzPostLineaAswDichInt(doc);

				// These deletions come after the Elabora steps; AswDichInt is removed only once
				// ElaboraTagOpzPostLineaAswDichInt has turned it into OpzPostLinea.
				EliminaNodoAltriDatiGestionali(doc, "AswTratSco");
				EliminaNodoAltriDatiGestionali(doc, "AswSconMag");
				EliminaNodoAltriDatiGestionali(doc, "AswPremio");
				EliminaNodoAltriDatiGestionali(doc, "AswPromo");
				EliminaNodoAltriDatiGestionali(doc, "AswSpSanit");
				EliminaNodoAltriDatiGestionali(doc, "AswConCont");
				EliminaNodoAltriDatiGestionali(doc, "AswCenCost");
				EliminaNodoAltriDatiGestionali(doc, "AswDichInt");

				// Provo a tagliare il # prima di richiamare la funzione per l'inserimento del
				// tag NomeDocumento
				if (nomeFileSuDisco != null && !nomeFileSuDisco.isEmpty())
					AggiungiTagNomeDocumento(doc, NascondiDirDefault(nomeFileSuDisco));
				else
					AggiungiTagNomeDocumento(doc, NascondiDirDefault(inputFilename.getAbsolutePath()));

				// write the content into xml file
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				// An identity transformer writes the modified DOM to the cache file. Copying the
				// source's declared encoding keeps the written bytes in line with that
				// declaration.
				Transformer transformer = transformerFactory.newTransformer();

				// If the encoding in the document isn't null, set the encoding on the transformer
				if (doc.getXmlEncoding() != null){
					transformer.setOutputProperty(OutputKeys.ENCODING,doc.getXmlEncoding());
				}

				DOMSource source = new DOMSource(doc);

				StreamResult streamResult = new StreamResult(fileEsteso);

				transformer.transform(source, streamResult);

			} catch (Exception e) {
				// The exception is only printed, and the path is returned either way. If nothing
				// was written, opening the path in applyStyleSheetsXml fails, and that method
				// returns an empty string.
				e.printStackTrace();
			}
		}

		Logga("Fine GeneraFileXML_esteso [" + pathFileEsteso + "]");

		return pathFileEsteso;
	}

	/**
	 * 
	 * @param inputFilename
	 * @param nomeFileSuDisco
	 * @return
	 */
	private String GeneraFileXML_semplificato(File inputFilename, String nomeFileSuDisco) {

		Logga("Inizio GeneraFileXML_semplificato [" + inputFilename.getAbsolutePath() + "]");

		// Uses the same caching and naming as the extended copy, with the _semplificato.xml
		// suffix. It removes many more elements, such as CedentePrestatore contacts, transport
		// details, payment bank details and attachments.
		String fileNameSemplificato = NascondiDirDefault(inputFilename.getAbsolutePath());

		if (fileNameSemplificato.isEmpty())
			fileNameSemplificato = getFilenameWithoutExtension(inputFilename.getName());

		String pathFileSemplificato = pathTmp + fileNameSemplificato + "_semplificato.xml";

		File fileSemplificato = new File(pathFileSemplificato);

		if (!fileSemplificato.exists()) {

			try {
				FileInputStream inputTmp = new FileInputStream(inputFilename);

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// Non risolve entità esterne
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

				Document doc = dBuilder.parse(inputTmp);

				// optional, but recommended
				doc.getDocumentElement().normalize();

				EliminaNodo(doc, "IdTrasmittente", "DatiTrasmissione", "", "");
				EliminaNodo(doc, "ProgressivoInvio", "DatiTrasmissione", "", "");
				EliminaNodo(doc, "FormatoTrasmissione", "DatiTrasmissione", "", "");
				EliminaNodo(doc, "ContattiTrasmittente", "DatiTrasmissione", "", "");
				EliminaNodo(doc, "ContattiTrasmittente", "DatiTrasmissione", "", "");

				EliminaNodo(doc, "Titolo", "Anagrafica", "DatiAnagrafici", "CedentePrestatore");
				EliminaNodo(doc, "CodEORI", "Anagrafica", "DatiAnagrafici", "CedentePrestatore");
				EliminaNodo(doc, "AlboProfessionale", "DatiAnagrafici", "CedentePrestatore", "");
				EliminaNodo(doc, "ProvinciaAlbo", "DatiAnagrafici", "CedentePrestatore", "");
				EliminaNodo(doc, "NumeroIscrizioneAlbo", "DatiAnagrafici", "CedentePrestatore", "");
				EliminaNodo(doc, "DataIscrizioneAlbo", "DatiAnagrafici", "CedentePrestatore", "");
				// RegimeFiscale is removed here but kept in the extended copy.
				EliminaNodo(doc, "RegimeFiscale", "DatiAnagrafici", "CedentePrestatore", "");

				EliminaNodo(doc, "IscrizioneREA", "CedentePrestatore", "", "");

				EliminaNodo(doc, "Contatti", "CedentePrestatore", "", "");

				EliminaNodo(doc, "Titolo", "Anagrafica", "DatiAnagrafici", "RappresentanteFiscale");

				EliminaNodo(doc, "Titolo", "Anagrafica", "DatiAnagrafici", "CessionarioCommittente");

				EliminaNodo(doc, "TerzoIntermediarioOSoggettoEmittente", "", "", "");
				EliminaNodo(doc, "SoggettoEmittente", "", "", "");

				EliminaNodo(doc, "BolloVirtuale", "DatiBollo", "DatiGeneraliDocumento", "DatiGenerali");
				EliminaNodo(doc, "RiferimentoAmministrazione", "DatiCassaPrevidenziale", "DatiGeneraliDocumento",
						"DatiGenerali");

				EliminaNodo(doc, "DatiContratto", "DatiGenerali", "", "");
				EliminaNodo(doc, "DatiConvenzione", "DatiGenerali", "", "");
				EliminaNodo(doc, "DatiRicezione", "DatiGenerali", "", "");
				EliminaNodo(doc, "DatiFattureCollegate", "DatiGenerali", "", "");
				EliminaNodo(doc, "DatiSAL", "DatiGenerali", "", "");
				EliminaNodo(doc, "DatiAnagraficiVettore", "DatiTrasporto", "DatiGenerali", "");
				EliminaNodo(doc, "PesoLordo", "DatiTrasporto", "DatiGenerali", "");
				EliminaNodo(doc, "PesoNetto", "DatiTrasporto", "DatiGenerali", "");
				EliminaNodo(doc, "DataOraRitiro", "DatiTrasporto", "DatiGenerali", "");
				EliminaNodo(doc, "DataInizioTrasporto", "DatiTrasporto", "DatiGenerali", "");
				EliminaNodo(doc, "TipoResa", "DatiTrasporto", "DatiGenerali", "");
				EliminaNodo(doc, "IndirizzoResa", "DatiTrasporto", "DatiGenerali", "");
				EliminaNodo(doc, "FatturaPrincipale", "DatiGenerali", "", "");

				// CodiceTipo goes only when its parent is CodiceArticolo and its grandparent
				// DettaglioLinee, so the article code value itself stays.
				EliminaNodo(doc, "CodiceTipo", "CodiceArticolo", "DettaglioLinee", "");
				EliminaNodo(doc, "DataInizioPeriodo", "DettaglioLinee", "", "");
				EliminaNodo(doc, "DataFinePeriodo", "DettaglioLinee", "", "");

				EliminaNodo(doc, "RiferimentoAmministrazione", "DettaglioLinee", "", "");
				EliminaNodo(doc, "RiferimentoAmministrazione", "AltriDatiGestionali", "", "");
				EliminaNodo(doc, "RiferimentoAmministrazione", "AltriDatiGestionali", "", "");

				EliminaNodo(doc, "DatiVeicoli", "", "", "");

				EliminaNodo(doc, "Beneficiario", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "DataRiferimentoTerminiPagamento", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "GiorniTerminiPagamento", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "CodUfficioPostale", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "CognomeQuietanzante", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "NomeQuietanzante", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "CFQuietanzante", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "TitoloQuietanzante", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "IstitutoFinanziario", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "IBAN", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "ABI", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "CAB", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "BIC", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "ScontoPagamentoAnticipato", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "DataLimitePagamentoAnticipato", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "PenalitaPagamentiRitardati", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "DataDecorrenzaPenale", "DettaglioPagamento", "", "");
				EliminaNodo(doc, "CodicePagamento", "DettaglioPagamento", "", "");

				// elimino dati di stampa allegati ecc.
				EliminaNodo(doc, "Allegati", "", "", "");

				ElaboraTagKit(doc);
				ElaboraTagNaturaDettaglioLinee(doc);

				// ElaboraTagOpzPrezzoTotale2 is not applied here, so #NO, #VA and #DE markers
				// produce no OpzPrezzoTotale in this copy.
				ElaboraTagOpzPrezzoTotale(doc);
				ElaboraTagNaturaDatiRiepilogo(doc);

				ElaboraTagOpzDescrizionePagamento(doc);

				// Every read of line-level AltriDatiGestionali has to happen before the next call,
				// which keeps only the AswRelStd entries under DettaglioLinee.
				ElaboraTagOpzPostLineaAswDichInt(doc);

				// Deve salvare i tag AswRelStd
				EliminaNodoTranneConTipoDato(doc, "AltriDatiGestionali", "DettaglioLinee", "AswRelStd");

				// By this point only AswRelStd entries remain under DettaglioLinee, so these calls
				// remove entries of the listed types that sit elsewhere in the document.
				EliminaNodoAltriDatiGestionali(doc, "AswDestB2B");
				EliminaNodoAltriDatiGestionali(doc, "AswTipoDoc");
				EliminaNodoAltriDatiGestionali(doc, "AswCarDoc");
				EliminaNodoAltriDatiGestionali(doc, "AswTratFis");
				EliminaNodoAltriDatiGestionali(doc, "AswTratSco");
				EliminaNodoAltriDatiGestionali(doc, "AswCassPre");
				EliminaNodoAltriDatiGestionali(doc, "AswSconMag");
				EliminaNodoAltriDatiGestionali(doc, "AswPremio");
				EliminaNodoAltriDatiGestionali(doc, "AswPromo");
				EliminaNodoAltriDatiGestionali(doc, "AswLottSca");
				EliminaNodoAltriDatiGestionali(doc, "AswCommess");
				EliminaNodoAltriDatiGestionali(doc, "AswMatric");
				EliminaNodoAltriDatiGestionali(doc, "AswSpSanit");
				EliminaNodoAltriDatiGestionali(doc, "AswConCont");
				EliminaNodoAltriDatiGestionali(doc, "AswCenCost");
				EliminaNodoAltriDatiGestionali(doc, "AswDichInt");

				// Provo a tagliare il # prima di richiamare la funzione per l'inserimento del
				// tag NomeDocumento
				if (nomeFileSuDisco != null && !nomeFileSuDisco.isEmpty())
					AggiungiTagNomeDocumento(doc, NascondiDirDefault(nomeFileSuDisco));
				else
					AggiungiTagNomeDocumento(doc, NascondiDirDefault(inputFilename.getAbsolutePath()));

				// write the content into xml file
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				
				// If the encoding in the document isn't null, set the encoding on the transformer
				if (doc.getXmlEncoding() != null){
					transformer.setOutputProperty(OutputKeys.ENCODING,doc.getXmlEncoding());
				}

				DOMSource source = new DOMSource(doc);

				StreamResult streamResult = new StreamResult(fileSemplificato);

				transformer.transform(source, streamResult);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Logga("Fine GeneraFileXML_semplificato [" + pathFileSemplificato + "]");

		return pathFileSemplificato;
	}

	/**
	 * Applica il foglio di stile.
	 * 
	 * @param inputFilename
	 * @return outputFileName
	 */
	public String applyStyleSheetsXml(File inputFilename, String nomeFileSuDisco) {
		File f = inputFilename;

		// The HTML name follows the same rule as the XML caches. A file under the default
		// directory named Clienti - a.xml gives Clienti - a.xml.html in pathTmp; otherwise the
		// base name plus .html is used.
		String outputFileName = NascondiDirDefault(f.getAbsolutePath());
		if (outputFileName.isEmpty())
			outputFileName = getFilenameWithoutExtension(f.getName());

		// Crea la directory tmp
		File pTmp = new File(pathTmp);
		// The directory is created again in case it is gone, for example after deleteAllTmp
		// removed pathTmp once it was empty.
		if (!pTmp.exists())
			pTmp.mkdir();

		File outFile = new File(pathTmp + outputFileName + ".html");
		// A cached HTML is returned without a new transform. Changing the stylesheet or view mode
		// therefore has no effect on a file already rendered until its HTML is removed, for
		// example by deleteHtmlTmp.
		if (outFile.exists()) {
			return outFile.getAbsolutePath();
		} else {
			try {
				try (FileInputStream in = new FileInputStream(styleSheetsFatt);) {
					TransformerFactory factory = TransformerFactory.newInstance();
					// Non risolve DTD ed entità esterne della fattura
					factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
					Templates template = factory.newTemplates(new StreamSource(in));

					Transformer xformer = template.newTransformer();

					// Prepare params
					String branch = outFile.getParentFile().getCanonicalPath().substring("root".length());
					// branch is the parent folder's canonical path with its first four characters
					// dropped and its separators turned into '/'. root gets one /.. for each '/'
					// in branch, so a branch with three slashes gives /../../... Both values are
					// passed to the stylesheet as parameters.
					branch = branch.replace(File.separatorChar, '/');
					StringBuffer path = new StringBuffer();
					for (int i = 0; i < branch.length(); i++) {
						if (branch.charAt(i) == '/') {
							path.append("/..");
						}
					}
					xformer.setParameter("branch", branch);
					xformer.setParameter("root", path.toString());

					// The input is swapped for a preprocessed copy only when styleSheetsFatt
					// contains the stored work stylesheet name; any other stylesheet is applied to
					// the original XML.
					if (styleSheetsFatt.contains(getXslAssoSoftwareWork())) {

						// The view mode picks the copy: text containing semplificata selects the
						// reduced one, completa the extended one, and any other value keeps the
						// original input.
						if (getVisualizzazioneInUso().toLowerCase().contains("semplificata")) {
							// Genera il file xml semplificato su disco
							File inputTmp = new File(GeneraFileXML_semplificato(inputFilename, nomeFileSuDisco));

							// Effettua la trasformazione.
							inputFilename = inputTmp;
						}

						else if (getVisualizzazioneInUso().toLowerCase().contains("completa")) {
							// Genera il file xml esteso su disco
							File inputTmp = new File(GeneraFileXML_esteso(inputFilename, nomeFileSuDisco));

							// Effettua la trasformazione.
							inputFilename = inputTmp;
						}
					}

					// Once the output stream opens, the HTML file exists even if the transform
					// then throws, and the exists check above returns that file on later calls.
					try (FileInputStream input = new FileInputStream(inputFilename);) {
						Source sourceStream = new StreamSource(input);

						try (FileOutputStream output = new FileOutputStream(outFile);) {

							Result resultStream = new StreamResult(output);

							xformer.transform(sourceStream, resultStream);

							// Chiude la risorsa...
							((StreamResult) resultStream).getOutputStream().close();
						}
					}
				}

			} catch (Exception e) {
				// Any failure gives an empty string instead of a path, so callers must check for
				// it.
				e.printStackTrace();
				return "";
			}

		}

		return outFile.getAbsolutePath();
	}

	/**
	 * Torna il valore del calendar per il tipo richiesto.
	 * 
	 * @param data
	 * @param formatField
	 * @return
	 */
	public int getCalendarFromDate(Date data, Integer formatField) {
		// formatField is a Calendar field constant such as Calendar.YEAR or Calendar.MONTH, read
		// in the default time zone. MONTH is zero-based, so a January date returns 0.
		Calendar calendar = new GregorianCalendar();

		calendar.setTime(data);

		return calendar.get(formatField);
	}

	/**
	 * 
	 * @param fileURL
	 * @param saveDir
	 */
	public boolean downloadFile(String fileURL, String saveDir) {
			
		// Becomes true only after a 200 response whose body has been fully written to saveDir.
		boolean esito = false;
		HttpURLConnection httpConn = null;
		
		try 
		{
			
			// When the proxy is enabled, the default Authenticator and the http.proxyHost and
			// http.proxyPort system properties are set for the whole JVM, so they apply to the
			// other HTTP connections made by the process as well.
			if (getProxyAbilitato()) 
			{
				Logga("Richiesto downloadFile con proxy server " + getProxyIndirizzoIP());
				
	            Authenticator.setDefault( new SimpleAuthenticator( getProxyUsername(), getProxyPassword() ) );
	            
				// Configura il proxy server.
                Properties systemProperties = System.getProperties();
                systemProperties.setProperty("http.proxyHost",getProxyIndirizzoIP());
                systemProperties.setProperty("http.proxyPort",getProxyPorta());
            		
				
			}
			else
				Logga("Richiesto downloadFile senza proxy server");
			
									
			// The cacheFrom parameter carries the current time in milliseconds, which makes each
			// URL different, so caches along the way do not serve an old copy.
			URL url = new URL(fileURL + "?cacheFrom=" + System.currentTimeMillis() );
			
						
			httpConn = (HttpURLConnection) url.openConnection();
			
			// getResponseCode sends the request. Any code other than 200 skips the body, and the
			// method returns false.
			int responseCode = httpConn.getResponseCode();
	 
			Logga("Esito downloadFile responseCode=" + responseCode);
	
			// always check HTTP response code first
			if (responseCode == HttpURLConnection.HTTP_OK) {
			    String fileName = "";
			    String disposition = httpConn.getHeaderField("Content-Disposition");
	
			    if (disposition != null) {
			        // extracts file name from header field
			        int index = disposition.indexOf("filename=");
			        if (index > 0) {
			            // With the header attachment; filename="style.xsl", skipping 10 characters
			            // from index passes the nine-character filename= and the opening quote,
			            // and dropping the last character removes the closing quote, which leaves
			            // style.xsl. A header without filename= leaves the name empty, and the
			            // check below then rejects it because the target equals saveDir.
			            fileName = disposition.substring(index + 10,
			                    disposition.length() - 1);
			        }
			    } else {
			        // extracts file name from URL
			        fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1,
			                fileURL.length());
			    }
	
			    // opens input stream from the HTTP connection
			    InputStream inputStream = httpConn.getInputStream();
			    // Without the header, the name is the part of fileURL after its last '/', for
			    // example style.xsl for a URL ending in /xsl/style.xsl.
			    String saveFilePath = saveDir + File.separator + fileName;

			    // The name comes from the server or from the URL, so it is checked after canonical
			    // resolution. A name such as ../x.xsl resolves outside saveDir, and nothing is
			    // written.
			    if (!isFileInsideDir(saveDir, saveFilePath)) {
			        Logga("Nome file non valido in downloadFile [" + fileName + "]");
			        inputStream.close();
			        httpConn.disconnect();
			        return esito;
			    }
		             
			    // opens an output stream to save into file
			    try (FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {
	
			        int bytesRead = -1;
			        byte[] buffer = new byte[4096];
			        while ((bytesRead = inputStream.read(buffer)) != -1) {
			            outputStream.write(buffer, 0, bytesRead);
			        }
	
			        outputStream.close();
			    }
			    inputStream.close();
			    
			    httpConn.disconnect();
			    esito = true;
			    return esito;
			    
			}
		}
		catch (Exception e)
		{
			// Only the exception's message is logged, and the method returns false. The finally
			// block disconnects on every path, including the early returns.
			Logga("Exception " + e.getMessage());
		}
		finally
		{
			// Rilascia la connessione (e il suo stream) anche dopo un errore o una risposta non OK
			if (httpConn != null)
				httpConn.disconnect();
		}
	    
	    return esito;
	}

	/**
	 * Verifica che il percorso indicato ricada all'interno della directory.
	 * 
	 * @param dir
	 * @param filePath
	 * @return
	 * @throws IOException
	 */
	private boolean isFileInsideDir(String dir, String filePath) throws IOException {
		// Both paths are made canonical, which resolves .. and symbolic links, before they are
		// compared. Path.startsWith compares whole name elements, so /data/tmp2/x is not inside
		// /data/tmp. The directory itself does not count as inside.
		File base = new File(dir + File.separator).getCanonicalFile();
		File target = new File(filePath).getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}

	/*
	 * Compara i file passati e se diversi, sostituisce il foglio di stile esistente
	 * con quello eventualmente scaricato.
	 * Torna : 
	 *        -1 se il foglio temporaneo non esiste o il confronto/la copia non riesce ( Esito 'strano' ).
	 *        1 se i fogli non erano uguali e, il work, è stato sostituito con quello temporaneo.
	 *        0 i fogli sono uguali.
	 */
	public int VerificaAggiornamentoFoglioDiStile(String pathTmp, String nomeFileTmp, String nomeFileWork){
		
		// The pathTmp parameter shadows the field, so the caller chooses the directory.
		// FileUtils.contentEquals compares the files' contents, and the work file is overwritten
		// only when they differ or when it is missing.
		int nEsito = 0;
		
		try {
			

			File tmpFile = new File(pathTmp + nomeFileTmp );
			File workFile = new File(pathTmp + nomeFileWork);
			
			// Verifica l'esistenza di un foglia di stile temporaneo
			// Tale foglio è quello scaricato da Internet e, se 'diverso' dal 
			// work attuale (work), sostituisco il work con il temporaneo.
			if (tmpFile.exists()) 
			{
				// Verifica l'esistenza del work
				if (workFile.exists())
				{
				  // Il work esiste, quindi verifico se il temp è diverso dal work.
				  if (!FileUtils.contentEquals(tmpFile, workFile)) 
				  {
					// Copia temp su work
					FileUtils.copyFile(tmpFile, workFile);
					nEsito = 1;
				  }
				} 
				else // Work non esiste quindi copio da temp --> work
				{
					FileUtils.copyFile(tmpFile, workFile);
					nEsito = 1;
				}
			}
			else  // Il foglio di stile temporaneo non esiste
				nEsito = -1;
			
		} catch (Exception e) {
			nEsito = -1;
			e.printStackTrace();
		}
		
		return nEsito;
	}
	
	
	/**
	 * 
	 * @param strMsg
	 */
	public void Logga(String strMsg) {

		        try {
					
					// The log is opened in append mode for each message and closed right away, so
					// every line is written out before the call returns. A line holds the
					// timestamp with milliseconds, a '|' and the message, and ends with CRLF on
					// every OS.
					String filename= pathTmp + "assoinvoice.log";
		            FileWriter fw = new FileWriter(filename,true); //the true will append the new data
		            fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date() ) + "|" + strMsg + "\r\n");//appends the string to the file
		            fw.close();

		        } 
			catch (Exception e) {
					// A logging failure, for example when pathTmp does not exist, is only printed
					// and never reaches the caller.
					e.printStackTrace();
				}		        
		
	}

	/**
	 * 
	 * @param param
	 * @return
	 */
	public String NormalizzaNomeFile(String param) {
		// Each listed character, space included, is replaced with '_', and every other character,
		// dots included, is kept: Fatt 1/2?.xml becomes Fatt_1_2_.xml. null is returned unchanged.
		if (param != null)
		{
			param = param.replace("~", "_");
			param = param.replace("#", "_");
			param = param.replace("%", "_");
			param = param.replace("&", "_");
			param = param.replace("*", "_");
			param = param.replace("{", "_");
			param = param.replace("}", "_");
			param = param.replace("\\", "_");
			param = param.replace(":", "_");
			param = param.replace("<", "_");
			param = param.replace(">", "_");
			param = param.replace("?", "_");
			param = param.replace("/", "_");
			param = param.replace("+", "_");
			param = param.replace("|", "_");
			param = param.replace("\"", "_");
			param = param.replace(" ", "_");
		}
		
		return param;
	}

	
	/**
	 * 
	 * @return
	 */
	public String GeneraGUID()
	{
	    // Produces a random version-4 UUID in its 36-character hyphenated form.
	    UUID uuid = UUID.randomUUID();
	    String randomUUIDString = uuid.toString();
	    
	    return randomUUIDString;
	}

	/**
	 * Rimuove dal percorso la directory di default indicata nelle setting.
	 * 
	 * @param nomeFileSuDisco
	 */
	public String NascondiDirDefault(String nomeFileSuDisco)
	{
		String ris = "";
		
		if (nomeFileSuDisco != null)
		{
			// The default directory is read from the settings node under the user-root Java
			// preferences, key directoryDefault.
			Preferences preferences = Preferences.userRoot();
			String directoryDefaultTmp = preferences.node("settings").get("directoryDefault", "");
				
		    // Both paths are normalized the same way: backslash and slash become '|', and doubled
		    // '|' is collapsed, so the match works whatever separators were used.
		    directoryDefaultTmp = directoryDefaultTmp.replace("\\","|");
		    directoryDefaultTmp = directoryDefaultTmp.replace("/","|");
		    directoryDefaultTmp = directoryDefaultTmp.replace("||","|");
		    
		    ris = nomeFileSuDisco;
		    ris = ris.replace("\\","|");
		    ris = ris.replace("/","|");
		    ris = ris.replace("||","|");
		    
			
			// Example: default C:\Fatture and file C:\Fatture\Clienti\a.xml give
			// C:|Fatture|Clienti|a.xml, then |Clienti|a.xml once the prefix is removed, then
			// Clienti - a.xml. The match is a substring test anywhere in the path, not only at its
			// start. A path outside the default gives an empty string, which the callers here
			// replace with the base name.
			if (ris.contains(directoryDefaultTmp)) { 
				ris = ris.replace(directoryDefaultTmp, "");
				
				// Taglia eventuale alcuni |
			    while (ris.length() > 0 && ris.startsWith("|"))
			    	ris = ris.substring(1);
				
				ris = ris.replace("|"," - ");
			}
			else
				ris = "";
		}
		
		return ris;
	}


	/**
	 * 
	 * @return
	 */
    @SuppressWarnings("unchecked")
    public List<String> CaricaListaContrassegnateDaDisco() {
    	
		// Reads the list that SalvaListaContrassegnateSuDisco wrote with Java serialization. A
		// missing, unreadable or incompatible file gives an empty list without any message.
		// deleteAllTmp keeps .bin files, so the list survives temp cleanup.
		List<String> lista	= new ArrayList<>();
		
		try
		{
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(pathTmp + "dbContrassegnate.bin"));
			lista = (List<String>) ois.readObject();    
			ois.close();
		}
		catch (Exception ignored) { }
		
		return lista;
	}

    /**
     * 
     * @param lista
     */
    public void SalvaListaContrassegnateSuDisco(List<String> lista)
    {
		try
		{
			// Overwrites the whole file with the serialized list, so the list object has to be
			// serializable, as an ArrayList of strings is.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(pathTmp + "dbContrassegnate.bin"));
			oos.writeObject(lista);
			oos.flush();
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
