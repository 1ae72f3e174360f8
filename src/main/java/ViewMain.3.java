import entities.Feed;
import entities.Invoice;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import utility.Badge;
import utility.Functions;
import utility.ReadXML;

/**
 * Classe principale dell'applicativo
 */
public class ViewMain extends Application {
	private Functions myFunctions;
	private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
	private ListView<Invoice> listViewCedentePrestatore = new ListView<Invoice>();
	private ListView<Invoice> listViewCessionarioCommittente = new ListView<Invoice>();
	private ListView<Invoice> listViewFatture = new ListView<Invoice>();
	private TextField textFilterFatture = new TextField();
	private FilteredList<Invoice> listFilterFatture;
	private TabPane tabPaneYears = new TabPane();
	private TabPane tabPaneMonths = new TabPane();

	private FilteredList<Feed> listFilterFeed;
	private List<Feed> listFeed = new ArrayList<Feed>();
	private ListView<Feed> listViewFeed = new ListView<Feed>();

	Badge _badgeNumFatture = new Badge();
	private ComboBox comboBoxContrassegnate;

	private int selectedYear = 0;
	private int selectedMonth = 0;

	/**
	 * Applica il predicato filtra-cerca sull'elenco di tutte le fatture in base
	 * al testo di ricerca, allo stato di contrassegno, a cedente/prestatore e
	 * cessionario/committente selezionati nelle liste e all'anno/mese scelti
	 */
	private void AggiornaFiltroSuFatture() {
		myFunctions.Logga("Inizio AggiornaFiltroSuFatture");
		// Before the invoice list is built there is nothing to filter.
		if (listFilterFatture == null)
			return;

		// Uppercased so that, for name, number and date, the search ignores case.
		String filter = textFilterFatture.getText().toUpperCase();
		Invoice cedentePrestatore = listViewCedentePrestatore.getSelectionModel().getSelectedItem();
		Invoice cessionarioCommittente = listViewCessionarioCommittente.getSelectionModel().getSelectedItem();

		// Reset before reading the tab, so with no year tab selected the year filter is off.
		selectedYear = 0;
		if (tabPaneYears.getSelectionModel().getSelectedItem() != null)
			selectedYear = Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId());

		selectedMonth = 0;
		if (tabPaneMonths.getSelectionModel().getSelectedItem() != null)
			selectedMonth = Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId());

		// Each tab's id holds its number, and 0 means no filter. Month ids run 1–12, while
		// Calendar.MONTH is 0-based: a March invoice gives 2, plus 1 is 3.
		listFilterFatture.setPredicate(i -> {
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

		// The badge shows the count after filtering, not the total.
		_badgeNumFatture.setText(String.valueOf(listFilterFatture.size()));
	}

	/**
	 * Carica in background le notizie dal feed RSS, mostrando un'animazione di
	 * caricamento nella lista finché il caricamento non è terminato
	 */
	private void LoadFeed() {
		// The animation stays visible only while the list is empty.
		listViewFeed.setPlaceholder(new ImageView(new Image(this.getClass().getResource("res/loadingFeed.gif").toString())));

		Task<Boolean> taskFeed = new Task<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Runs off the FX thread. Clearing first keeps a reload from adding the same items
				// twice.
				listFeed.clear();
				ReadXML readRSSFeed = new ReadXML("http://www.news-portal.example/feed/");
				try {
					List<Feed> feeds = readRSSFeed.readFeed();
					listFeed.addAll(feeds);
				} catch (Exception e) {
					listFilterFeed = new FilteredList<Feed>(FXCollections.<Feed>observableList(listFeed),p -> true);
				}
				// Exceptions from readFeed are caught, so the task returns true and the success
				// handler runs even when the feed could not be read.
				return true;
			}
		};

		taskFeed.setOnSucceeded(e -> _lambda$17((WorkerStateEvent) e));

		Thread th = new Thread(taskFeed);
		// A daemon thread does not keep the JVM alive after the window closes.
		th.setDaemon(true);
		th.start();
	}

}
