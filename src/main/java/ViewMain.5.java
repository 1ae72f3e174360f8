import entities.Invoice;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.util.Duration;
import org.bouncycastle.cms.CMSException;
import org.controlsfx.control.PopOver;
import utility.DesktopApi;
import utility.Email;
import utility.Functions;
import utility.ReadXML;
import utility.Sign;

public class ViewMain extends Application {

	private Functions myFunctions;
	
	private ReadXML readXML = new ReadXML();
	private Email email;
    private Sign sign = new Sign();

	private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);  
    private final List<Invoice> listFatture = new ArrayList<>();
    private List<File> arrayFiles = new ArrayList<>();

    private TabPane tabPaneYears = new TabPane();
    private TabPane tabPaneMonths = new TabPane();
    private Button btnSettings = new Button();
    private File directory;
    /**
     * Shared across instances; holds directoryDefault and optMessageMoreFiles.
     */
    private static Preferences settings = preferences.node("settings");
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
    private HBox hboxHeader = new HBox();
    private Font customFontTitle = Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18);
    private SplitPane splitPaneMain = new SplitPane();
    private SplitPane splitPaneGlobal = new SplitPane();
    /**
     * Number of files or invoice bodies that failed during the last load.
     */
    int errorLoading = 0;

	private List<String> _listFattureContrassegnate; 
    
    /**
     * Picks the reading path by extension: mail messages yield an attachment, signed .p7m/.tsd
     * files are unwrapped, and only a resulting .xml is parsed. Files with any other extension are
     * skipped without counting an error.
     */
    private void Load(File fatture, ReadXML readerXML, Sign FSign) {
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
					email = new Email(myFunctions);
					String returnFile = email.getMessage(fatture.getAbsolutePath(), false).trim();

					// An empty result means the message held no usable attachment.
					if (returnFile.isEmpty()) {
					   errorLoading++;
					} else {
					   if (returnFile.toLowerCase().endsWith(".p7m") || returnFile.toLowerCase().endsWith(".tsd")) {
						  try {
							 String fileExtract = FSign.extractSignAndMark(new File(returnFile), myFunctions, false);
							 if (fileExtract == null) {
							    errorLoading++;
							 } else if (fileExtract.toLowerCase().endsWith(".xml")) {
								// The extracted signed attachment, not the inner XML, is stored as
								// the invoice's original path.
								ReadXML(readerXML, fileExtract, returnFile, fatture.getName(), fatture.getAbsolutePath());
							 } else {
								errorLoading++;   
							 }
						  } catch (CMSException | IOException ex) {
							 errorLoading++;
						  }
					   } else if (returnFile.toLowerCase().endsWith(".xml")) {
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
						String fileExtract = FSign.extractSignAndMark(new File(fatture.getAbsolutePath()), myFunctions, false);
						if (fileExtract == null) {
						   errorLoading++;
						} else {
						   if (fileExtract.toLowerCase().endsWith(".xml")) {
							  // For a signed file on disk, the original path is the .p7m/.tsd
							  // itself, not the extracted XML.
							  ReadXML(readerXML, fileExtract, fatture.getAbsolutePath(), fatture.getName(), fatture.getAbsolutePath());
						   } else {
							  errorLoading++;   
					        }
					    }
				    } catch (CMSException | IOException ex) {
					   errorLoading++;
				    }
				} else {
					ReadXML(readerXML,  fatture.getAbsolutePath(), fatture.getAbsolutePath(), fatture.getName(), fatture.getAbsolutePath());
				}
			}
		}  
	}

	/**
	 * Each body in one XML file becomes its own Invoice. If readBodyXML throws, bodyXML stays 0,
	 * so the file counts as one error and adds nothing.
	 */
	private void ReadXML(ReadXML readerXML, String workfile, String returnFilename, String originalFilename, String nomeFileSorgenteSuDisco) {
		int bodyXML = 0;
		try {
		   bodyXML = readerXML.readBodyXML(workfile);
		} catch (Exception ex) {
		   errorLoading++;
		}
		for (int i = 0; i < bodyXML; i++) {
			// Blank starting invoice that read fills in; read may return null, which counts as an
			// error.
			Invoice fattura = new Invoice("", "", "", "", "", new Date(), "", "", "", 0, false, false, "", "", new ArrayList<>());
			fattura = readerXML.read(fattura, workfile, i);
			if (fattura != null) {
			   // More than one body in the same file marks every invoice from it as part of a
			   // batch.
			   fattura.setShowLotto(bodyXML > 1);
			   fattura.setShowMail(originalFilename.toLowerCase().endsWith(".msg") || originalFilename.toLowerCase().endsWith(".eml"));
			   fattura.setPathOriginale(returnFilename);
			   fattura.setNomeFileSorgenteSuDisco(nomeFileSorgenteSuDisco);
			   // _listFattureContrassegnate must be set before loading starts, or this throws for
			   // the first invoice read.
			   fattura.setIsContrassegnata(_listFattureContrassegnate.contains(fattura.getHashFatturaSuDisco()));
			   listFatture.add(fattura);
			} else {
			   errorLoading++;
			}			  	    
		}
	}

    /**
     * Rejects a null directory, a filesystem root (no parent) and a few Windows system folders.
     * The match is by exact path, and an unset variable never matches.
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
        // The directory is saved before the walk, so it is remembered even if the user declines
        // the large-folder prompt below.
        settings.put("directoryDefault", directoryRoot.getAbsolutePath());
        arrayFiles.clear();
        
        try {
            // Walks subfolders too. If the walk fails, arrayFiles keeps the empty list from the
            // clear above, so loading goes on with zero files.
            arrayFiles = Files.walk(Paths.get(directory.getAbsolutePath()))
                .filter(p -> ((p.toString().toLowerCase().endsWith(".xml")) || (p.toString().toLowerCase().endsWith(".eml")) || (p.toString().toLowerCase().endsWith(".msg")) || (p.toString().toLowerCase().endsWith(".p7m")) || (p.toString().toLowerCase().endsWith(".tsd"))))
                .map(Path::toFile)
                .collect(Collectors.toList());
        } catch (IOException ex1) {
        	ex1.printStackTrace();
		}

        myFunctions.Logga("   arrayFiles.size=" + arrayFiles.size());

        // The warning shows when the option is "Always" or has never been set.
        if ((arrayFiles.size() >= 10000) && (settings.get("optMessageMoreFiles", "").equals("Always") || (settings.get("optMessageMoreFiles", "").isEmpty()))) {
            Alert alert = myFunctions.alertWithOptOut("AssoInvoice", "Sono stati rilevati più di " + "10000" + " file nella directory selezionata." + "\nL'elaborazione potrebbe richiedere qualche minuto d'attesa, continuare?", "", Alert.AlertType.CONFIRMATION, "Non mostrare più in futuro", d -> _lambda$25(d), ButtonType.YES, ButtonType.NO);

            if (alert.showAndWait().filter(t -> t == ButtonType.NO).isPresent()) {
                // Declining returns before listFatture and errorLoading are reset, so the previous
                // load stays on screen.
                return;
            }
        }        	

        // Reset here, after any early return, because Load and ReadXML increment it from the
        // background task.
        errorLoading = 0;

        listFatture.clear();

        Loader();

        final Task<Boolean> task = new Task<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                updateMessage("Caricamento...");
                LoadInvoice();
                return true;
            }

			private void LoadInvoice() {
			    final AtomicInteger progress = new AtomicInteger();
		        arrayFiles.stream().forEach(file -> {
			        progress.incrementAndGet();
				    Load(file, readXML, sign);
		            updateProgress(progress.get() + 1, arrayFiles.size());
		            // Percentage of files handled so far, for example 250 of 1000 gives 25%.
		            updateMessage("Caricamento (" + String.valueOf(Math.round(((double) progress.get() / (double) arrayFiles.size()) * 100)) + "%)");
			    });
			}
        };

        task.setOnRunning(event -> _lambda$27(task, event));
        task.setOnSucceeded(event -> _lambda$29(task, directoryRoot, event));

        Thread th = new Thread(task);
        // Daemon thread, so a running load does not keep the JVM alive when the window closes.
        th.setDaemon(true);
        th.start();
    }
	
    /**
     * Rebuilds the year tabs from scratch. The first tab has id "0" and stands for all years. The
     * others use the year itself as id, in ascending order. With no invoices only the "all years"
     * tab remains.
     */
    private void CaricaAnniFatture() {
        tabPaneYears.getTabs().clear();

        Tab tabAllYears = new Tab();
        tabAllYears.setClosable(false);
        tabAllYears.setId("0");
        Label labelAllYears = new Label("Tutti gli anni");
		labelAllYears.setFont(customFontTitle);
		tabAllYears.setGraphic(labelAllYears);
        tabPaneYears.getStyleClass().add("tab-pane-year");
        tabPaneYears.getTabs().add(tabAllYears);

        // groupingBy throws on a null key, so every loaded invoice needs a date.
        Map<Date, List<Invoice>> mapListFatture = listFatture.stream().collect(Collectors.groupingBy(Invoice::getDataFattura));

        Invoice fattura;

        List<Integer> years = new ArrayList<>();

		// One sample per distinct date is enough, because all invoices in a group share the same
		// year.
		for (Map.Entry<Date, List<Invoice>> entry : mapListFatture.entrySet()) {
            fattura = entry.getValue().get(0);
            Calendar calendar = new GregorianCalendar();
                calendar.setTime(fattura.getDataFattura());
            int year = calendar.get(Calendar.YEAR);
            if (!years.contains(year)) {
               years.add(year);
            }
        }

        Comparator<? super Integer> comparatorInvoice_byData = new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }
        };

        Collections.sort(years, comparatorInvoice_byData);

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

    private void DisableControl(Boolean Disable) {
        tabPaneYears.setDisable(Disable);
        tabPaneMonths.setDisable(Disable);
        splitPaneMain.setDisable(Disable);
        splitPaneGlobal.setDisable(Disable);
        btnSettings.setDisable(Disable);
    }

    /**
     * Each step is a one-shot timeline started at the same moment, so the delays are absolute. The
     * first fires at 1 s, the next at 6.5 s, then one every 2 s up to the end step at 26.5 s.
     * Controls stay disabled until CloseTutorial.
     */
    private void ShowTutorial(Node node) {
    	DisableControl(true);
    	hboxHeader.getChildren().add(hboxCloseTutorial);

    	timelineDirectory = new Timeline(new KeyFrame(Duration.millis(1000), event -> _lambda$32(event)));
    	timelineDirectory.play();
    	
        timelineYears = new Timeline(new KeyFrame(Duration.millis(6500), event -> _lambda$33(event)));
        timelineYears.play();
 
        timelineMonth = new Timeline(new KeyFrame(Duration.millis(8500), event -> _lambda$34(event)));
        timelineMonth.play();

        timelineCedentePrestatore = new Timeline(new KeyFrame(Duration.millis(10500), event -> _lambda$35(event)));
        timelineCedentePrestatore.play();

        timelineCessionarioCommitente = new Timeline(new KeyFrame(Duration.millis(12500), event -> _lambda$36(event)));
        timelineCessionarioCommitente.play();

        timelineFatture = new Timeline(new KeyFrame(Duration.millis(14500), event -> _lambda$37(event)));
        timelineFatture.play();

        timelinePrintAll = new Timeline(new KeyFrame(Duration.millis(16500), event -> _lambda$38(event)));
        timelinePrintAll.play();

        timelineCompletaSemplificata = new Timeline(new KeyFrame(Duration.millis(18500), event -> _lambda$39(event)));
        timelineCompletaSemplificata.play();
        
        timelineExport = new Timeline(new KeyFrame(Duration.millis(20500), event -> _lambda$40(event)));
        timelineExport.play();

        timelinePrint = new Timeline(new KeyFrame(Duration.millis(22500), event -> _lambda$41(event)));
        timelinePrint.play();

        timelineSignMark = new Timeline(new KeyFrame(Duration.millis(24500), event -> _lambda$42(event)));
        timelineSignMark.play();

        timelineEnd = new Timeline(new KeyFrame(Duration.millis(26500), event -> _lambda$43(event)));
        timelineEnd.play();
    }

    /**
     * Only valid after ShowTutorial has run, since the timelines are null before that. Pending
     * steps are stopped first so no popover opens after closing.
     */
    private void CloseTutorial() {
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
    	DisableControl(false);
    	hboxHeader.getChildren().remove(hboxCloseTutorial);
    }
    
    /**
     * Both cursor changes go through runLater, so this can be called off the FX thread.
     */
    private void Apri(String filename) {
		Platform.runLater(() -> sceneMain.setCursor(Cursor.WAIT));
		String returnFilename = myFunctions.applyStyleSheetsXml(new File(filename), "");
		File lFile = new File(returnFilename);
		// The rendered copy is made read-only before the external application opens it.
		lFile.setReadOnly();
		DesktopApi.open(lFile);
		Platform.runLater(() -> sceneMain.setCursor(Cursor.DEFAULT));
    }
    
}
