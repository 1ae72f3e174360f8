import entities.Attachments;
import entities.Invoice;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import utility.Badge;
import utility.Functions;

public class ViewMain extends Application {

    private Color colAzzurroScuro = Color.rgb(12, 132, 186);
    private Functions myFunctions;

    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every invoice cell.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");

    private ListView<Invoice> listViewCedentePrestatore = new ListView();
    private ListView<Invoice> listViewCessionarioCommittente = new ListView();
    private ListView<Invoice> listViewFatture = new ListView();
    /**
     * This is the one source for all three list views. The per-row counts and the invoice list are
     * built straight from it.
     */
    private final List<Invoice> listFatture = new ArrayList<>();
    private FilteredList<Invoice> listFilterCedentePrestatore;
    private FilteredList<Invoice> listFilterCessionarioCommittente;
    private FilteredList<Invoice> listFilterFatture;
    private File directory;

    private Stage mainStage = new Stage();

    /**
     * This holds the on-disk hashes of the marked invoices. It must be set before any checkbox can
     * be toggled, because each toggle changes it and saves it.
     */
    private List<String> _listFattureContrassegnate;

    
    // BUILD LIST VIEW
    private void BuildListView() {

        /*
            Creo una MAP con un grouping sul campo PivaCedentePrestatore
            in modo da ottenere una lista all'interno della quale sono univoche le chiavi dei cedenti prestatori
         */
        Map<String, List<Invoice>> mapListCedentiPrestatori = listFatture.stream()
                .collect(Collectors.groupingBy(Invoice::getPivaCedentePrestatore));

        /*
            Genero una TEMPORARY lista in cui inserirò il primo record della lista che ho ottenuto in precedenza
            Serve per creare la listview dei ceden ti prestatori
         */
        List<Invoice> tmpList = new ArrayList<>(mapListCedentiPrestatori.size());

        /*
            Inserisco un record inesistente al primo posto (0) della lista perchè rappresenterà
            il valore reale di "Tutti i cedenti prestatori"
         */
        if (listFatture.size() > 0) {
            String descrTutti = " • Tutti i Cedenti Prestatori • ";
            // This made-up row, keyed by the reserved VAT value "0", is the "all suppliers" entry.
            // The cell factory tests for "0" to show the group icon and the total count. Its name
            // starts with a space, so the case-insensitive sort puts it ahead of names that start
            // with a letter or digit.
            tmpList.add(new Invoice("0", descrTutti, "", "", "", new java.util.Date(),
                    "", "", "", 0, false, false, "", "", new ArrayList<>()));
        }

        /*
            SCORRO LA LISTA APPENA DEFINITA E GENERO TUTTI I CEDENTI PRESTATORI UNIVOCI FINQUI ESISTENTI
         */
        for (Map.Entry<String, List<Invoice>> entry : mapListCedentiPrestatori.entrySet()) {
            // Each group from groupingBy has at least one element, so get(0) always exists. The
            // first invoice in listFatture's current order stands for its VAT number, and groups
            // whose name is empty get no row.
            if (!entry.getValue().get(0).getCedentePrestatore().isEmpty()) {
                tmpList.add(entry.getValue().get(0));
            }
        }

        /*
            COMPARATOR
         */
        Comparator<Invoice> comparator_byCedentePrestatore = new Comparator<Invoice>() {
            @Override
            public int compare(Invoice o1, Invoice o2) {
                // Names are compared ignoring case, so "rossi" and "Rossi" sort next to each
                // other.
                return o1.getCedentePrestatore().compareToIgnoreCase(o2.getCedentePrestatore());
            }

        };

        /*
            CARICAMENTO DATI
         */
        listFilterCedentePrestatore = new FilteredList(FXCollections.observableList(tmpList)
                .sorted(comparator_byCedentePrestatore), p -> true);
        listViewCedentePrestatore.setItems(listFilterCedentePrestatore);
        listViewCedentePrestatore.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {
                ListCell<Invoice> cell = new ListCell<Invoice>() {
                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            // The count is worked out again on every cell update by filtering the
                            // whole invoice list. For the "0" row no predicate is set, so every
                            // invoice is counted.
                            FilteredList<Invoice> filteredData = new FilteredList(FXCollections.observableList(listFatture), p -> true);
                            if (!item.getPivaCedentePrestatore().equals("0")) {
                                filteredData.setPredicate(s -> s.getPivaCedentePrestatore().equals(item.getPivaCedentePrestatore()));
                            }

                            final HBox hboxCedentePrestatore = new HBox();
                            hboxCedentePrestatore.setSpacing(5);
                            hboxCedentePrestatore.setAlignment(Pos.CENTER_LEFT);

                            HBox hboxIconBadge = new HBox();
                            hboxIconBadge.setSpacing(5);

                            ImageView iconCedentePrestatore = new ImageView(
                                    new Image(getClass().getResource("/res/user.png").toString()));

                            // Only the "0" row gets the group icon in place of the single-user
                            // one.
                            if (item.getPivaCedentePrestatore().equals("0")) {
                                iconCedentePrestatore.setImage(
                                        new Image(getClass().getResource("/res/userAll.png").toString()));
                            }

                            Badge badge = new Badge();
                            badge.setControl(iconCedentePrestatore);
                            if (item.getPivaCedentePrestatore().equals("0")) {
                                // The badge style follows the count: below 1000 is normal, 1000 to
                                // 9999 is large, and 10000 or more is xlarge. For example, 1500
                                // invoices give "icons-badge-all-large".
                                if (filteredData.size() < 1000) {
                                    badge.getStyleClass().add("icons-badge-all");
                                } else if (filteredData.size() <= 9999) {
                                    badge.getStyleClass().add("icons-badge-all-large");
                                } else {
                                    badge.getStyleClass().add("icons-badge-all-xlarge");
                                }
                            } else {
                                if (filteredData.size() < 1000) {
                                    badge.getStyleClass().add("icons-badge");
                                } else if (filteredData.size() <= 9999) {
                                    badge.getStyleClass().add("icons-badge-large");
                                } else {
                                    badge.getStyleClass().add("icons-badge-xlarge");
                                }            
                            }
                            badge.setText(String.valueOf(filteredData.size()));
                            // The badge is added only when at least one invoice matches. The "all"
                            // row exists only when there are invoices, so it always shows a badge.
                            if (filteredData.size() > 0) {
                                hboxIconBadge.getChildren().add(badge);
                            }

                            Label labelCedentePrestatore = new Label(item.getCedentePrestatore());
                            // Only the "all" row gets the "labelUsers" style and centered text.
                            if (item.getPivaCedentePrestatore().equals("0")) {
                                labelCedentePrestatore.getStyleClass().add("labelUsers");
                                labelCedentePrestatore.setTextAlignment(TextAlignment.CENTER);
                            }

                            hboxCedentePrestatore.getChildren().addAll(iconCedentePrestatore, hboxIconBadge, labelCedentePrestatore);

                            setGraphic(hboxCedentePrestatore);
                        } else {
                            // Clearing the graphic on a null item stops a reused cell from still
                            // showing its last row.
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });

        /*
            Creo una MAP con un grouping sul campo PivaCFCessionarioCommittente
            in modo da ottenere una lista all'interno della quale sono univoche le chiavi dei cessionari committenti
         */
        Map<String, List<Invoice>> mapListCessionariCommitenti = listFatture.stream()
                .collect(Collectors.groupingBy(Invoice::getPivaCFCessionarioCommittente));

        /*
            Genero una TEMPORARY lista in cui inserirò il primo record della lista che ho ottenuto in precedenza
            Serve per creare la listview dei cessionari committenti
         */
        List<Invoice> tmpListCessionariCommitenti = new ArrayList<>(mapListCessionariCommitenti.size());

        /*
            Inserisco un record inesistente al primo posto (0) della lista perchè rappresenterà
            il valore reale di "Tutti i cessionari committenti"
         */
        if (listFatture.size() > 0) {
            // This is the made-up "all customers" row. Its "0" key marks it as the "all" entry for
            // the cell factory below, and the leading space in its name keeps it ahead of names
            // that start with a letter or digit.
            tmpListCessionariCommitenti.add(new Invoice("", "", "0", " • Tutti i Cessionari Committenti •" + " ", "", new java.util.Date(),
                    "", "", "", 0, false, false, "", "", new ArrayList<>()));
        }

        /*
            SCORRO LA LISTA APPENA DEFINITA E GENERO TUTTI I CESSIONARI COMMITTENTI UNIVOCI FINQUI ESISTENTI
         */
        for (Map.Entry<String, List<Invoice>> entry : mapListCessionariCommitenti.entrySet()) {
            if (!entry.getValue().get(0).getCessionarioCommittente().isEmpty()) {
                tmpListCessionariCommitenti.add(entry.getValue().get(0));
            }
        }

        /*
            COMPARATOR
         */
        Comparator<Invoice> comparator_byCessionarioCommittente = new Comparator<Invoice>() {
            @Override
            public int compare(Invoice o1, Invoice o2) {
                // Customers are ordered by name, ignoring case.
                return o1.getCessionarioCommittente().compareToIgnoreCase(o2.getCessionarioCommittente());
            }

        };

        /*
            CARICAMENTO DATI
         */
        listFilterCessionarioCommittente = new FilteredList(FXCollections.observableList(tmpListCessionariCommitenti)
                .sorted(comparator_byCessionarioCommittente), p -> true);
        listViewCessionarioCommittente.setItems(listFilterCessionarioCommittente);
        listViewCessionarioCommittente.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {
                ListCell<Invoice> cell = new ListCell<Invoice>() {
                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            // The count comes from a fresh filter over all invoices on each
                            // update. The "0" row keeps the match-all predicate and counts
                            // everything.
                            FilteredList<Invoice> filteredData = new FilteredList(FXCollections.observableList(listFatture), p -> true);
                            if (!item.getPivaCFCessionarioCommittente().equals("0")) {
                                filteredData.setPredicate(s -> s.getPivaCFCessionarioCommittente().equals(item.getPivaCFCessionarioCommittente()));
                            }

                            final HBox hboxCessionarioCommitente = new HBox();
                            hboxCessionarioCommitente.setSpacing(5);
                            hboxCessionarioCommitente.setAlignment(Pos.CENTER_LEFT);

                            HBox hboxIconBadge = new HBox();
                            hboxIconBadge.setSpacing(5);

                            ImageView iconCessionarioCommitente = new ImageView(
                                    new Image(getClass().getResource("/res/user.png").toString()));

                            if (item.getPivaCFCessionarioCommittente().equals("0")) {
                                iconCessionarioCommitente.setImage(
                                        new Image(getClass().getResource("/res/userAll.png").toString()));
                            }

                            Badge badge = new Badge();
                            badge.setControl(iconCessionarioCommitente);
                            if (item.getPivaCFCessionarioCommittente().equals("0")) {
                                // These are the same thresholds as for suppliers: under 1000, up
                                // to 9999, then 10000 and above.
                                if (filteredData.size() < 1000) {
                                    badge.getStyleClass().add("icons-badge-all");
                                } else if (filteredData.size() <= 9999) {
                                    badge.getStyleClass().add("icons-badge-all-large");
                                } else {
                                    badge.getStyleClass().add("icons-badge-all-xlarge");
                                }
                            } else {
                                if (filteredData.size() < 1000) {
                                    badge.getStyleClass().add("icons-badge");
                                } else if (filteredData.size() <= 9999) {
                                    badge.getStyleClass().add("icons-badge-large");
                                } else {
                                    badge.getStyleClass().add("icons-badge-xlarge");
                                }
                            }
                            badge.setText(String.valueOf(filteredData.size()));
                            if (filteredData.size() > 0) {
                                hboxIconBadge.getChildren().add(badge);
                            }

                            Label labelCessionarioCommittente = new Label(item.getCessionarioCommittente());
                            if (item.getPivaCFCessionarioCommittente().equals("0")) {
                                labelCessionarioCommittente.getStyleClass().add("labelUsers");
                                labelCessionarioCommittente.setTextAlignment(TextAlignment.CENTER);
                            }

                            hboxCessionarioCommitente.getChildren().addAll(iconCessionarioCommitente, hboxIconBadge, labelCessionarioCommittente);

                            setGraphic(hboxCessionarioCommitente);
                        } else {
                            // The graphic is cleared when the item is null, so a reused cell shows
                            // nothing from its previous row.
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });

        /*
            COMPARATORE PER ORDINARE la lista delle fatture per DATE
         */
        Comparator<? super Invoice> comparatorInvoice_byData = new Comparator<Invoice>() {
            @Override
            public int compare(Invoice o1, Invoice o2) {
                // Sorting is by invoice date, ascending.
                return o1.getDataFattura().compareTo(o2.getDataFattura());
            }
        };
        // This sorts the invoice list in place, oldest date first. It runs after the supplier and
        // customer rows were picked, so it does not change which invoice stands for each group. A
        // null invoice date would throw here.
        Collections.sort(listFatture, comparatorInvoice_byData);

        // With no predicate, the FilteredList shows every invoice.
        listFilterFatture = new FilteredList(FXCollections.observableList(listFatture));
        listViewFatture.setItems(listFilterFatture);
        listViewFatture.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {
                ListCell<Invoice> cell = new ListCell<Invoice>() {
                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {

                            // The double-click handler is replaced on each update, so it always
                            // opens the XML of the item the cell shows now.
                            setOnMouseClicked(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {
                                    if (event.getClickCount() > 1) {
                                        Apri(item.getPathXML());
                                    }
                                }
                            });

                            final GridPane gridFattura = new GridPane();
                            gridFattura.setPadding(new Insets(5, 5, 5, 0));

                            final VBox vboxFattura = new VBox();
                            vboxFattura.setSpacing(5);
                            vboxFattura.setAlignment(Pos.CENTER);

                            final HBox hboxFatture = new HBox();
                            hboxFatture.setAlignment(Pos.CENTER);

                            final VBox vboxLotto = new VBox();
                            vboxLotto.setSpacing(5);
                            vboxLotto.setAlignment(Pos.CENTER);

                            final VBox vboxContatto = new VBox();
                            vboxContatto.setSpacing(5);
                            vboxContatto.setAlignment(Pos.CENTER);

                            final HBox hboxCheckbox = new HBox();                   //CHECKBOX CONTRASSEGNO
                            hboxCheckbox.setSpacing(10);
                            hboxCheckbox.setAlignment(Pos.TOP_CENTER);

                            final CheckBox chkContrassegno = new CheckBox();
                            chkContrassegno.setCursor(Cursor.HAND);
                            // The checkbox is set to the saved state before the listener is
                            // attached, so filling in a cell does not fire a change and rewrite
                            // the marked list on disk. Attaching the listener first would save on
                            // every cell refresh.
                            chkContrassegno.setSelected(item.getIsContrassegnata());

                            chkContrassegno.selectedProperty().addListener(new ChangeListener<Boolean>() {
                                public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                                    item.setIsContrassegnata(chkContrassegno.isSelected());
                                    // The hash is always removed first and added back only when
                                    // checked, so the list never holds a duplicate for one
                                    // invoice. Every toggle saves the whole list to disk at once.
                                    _listFattureContrassegnate.remove(item.getHashFatturaSuDisco());
                                    if (chkContrassegno.isSelected()) {
                                        _listFattureContrassegnate.add(item.getHashFatturaSuDisco());
                                    }

                                    //SALVO LISTA FATTURE CONTRASSEGNATE
                                    myFunctions.SalvaListaContrassegnateSuDisco(_listFattureContrassegnate);
                                }
                            });
                            hboxCheckbox.getChildren().add(chkContrassegno);
                            GridPane.setMargin(hboxCheckbox, new Insets(-2, 0, 0, 5));
                            gridFattura.add(hboxCheckbox, 0, 0);

                            final HBox hboxLotto = new HBox();  //LOTTO
                            hboxLotto.setSpacing(10);
                            hboxLotto.setAlignment(Pos.CENTER_LEFT);
                            ImageView imgLotto = new ImageView(new Image(getClass().getResource("res/lotto@16.png").toString()));
                            Button button = new Button();
                            button.setGraphic(imgLotto);
                            button.setStyle("-fx-background-color: transparent;");
                            button.setTooltip(new Tooltip("Documento " + String.valueOf(item.getNumeroLotto() + " del lotto di fatture")));
                            // The lot button stays in the layout even when hidden, so the columns
                            // line up across rows.
                            button.setVisible(item.getShowLotto());
                            hboxLotto.getChildren().add(button);
                            GridPane.setMargin(hboxLotto, new Insets(0, 0, 5, 5));
                            gridFattura.add(hboxLotto, 1, 0);

                            final HBox hboxNumero = new HBox();  //LABEL NUMERO FATTURA
                            hboxNumero.setSpacing(10);
                            hboxNumero.setAlignment(Pos.CENTER_LEFT);
                            Text tValueNumero = new Text(item.getNumero());
                            tValueNumero.setStyle("-fx-font-family: Arial; -fx-font-size: 9pt");
                            tValueNumero.setWrappingWidth(140);
                            ImageView imgNumero = new ImageView(new Image(getClass().getResource("res/numero@16.png").toString()));
                            // Invoices with the Assosoftware flag get a different number icon.
                            if (item.getShowAssosoftware()) {
                                imgNumero = new ImageView(new Image(getClass().getResource("res/numero_assosoftware@16.png").toString()));
                            }
                            hboxNumero.getChildren().addAll(imgNumero, tValueNumero);
                            GridPane.setMargin(hboxNumero, new Insets(0, 0, 5, 5));
                            gridFattura.add(hboxNumero, 2, 0);

                            final HBox hboxData = new HBox();          //DATA FATTURA
                            hboxData.setSpacing(10);
                            hboxData.setAlignment(Pos.CENTER_LEFT);
                            Text tValueDataFattura = new Text(formatDate.format(item.getDataFattura()));
                            tValueDataFattura.setStyle("-fx-font-weight: bold; -fx-font-family: Arial; -fx-font-size: 9pt");
                            ImageView imgDataFattura = new ImageView(new Image(getClass().getResource("res/data@16.png").toString()));
                            hboxData.getChildren().addAll(imgDataFattura, tValueDataFattura);
                            GridPane.setMargin(hboxData, new Insets(0, 0, 5, 5));
                            gridFattura.add(hboxData, 3, 0);

                            final HBox hboxTipoDoc = new HBox();
                            hboxTipoDoc.setSpacing(3);
                            hboxTipoDoc.setAlignment(Pos.CENTER_LEFT);
                            Text tValueTipoDocumento = new Text(item.getTipoDocumento());
                            tValueTipoDocumento.setFill(colAzzurroScuro);
                            tValueTipoDocumento.setStyle("-fx-font-weight: bold; -fx-font-family: Arial; -fx-font-size: 9pt");
                            Button buttonDoc = new Button();
                            buttonDoc.setStyle("-fx-background-color: transparent;"
                                    + "-fx-pref-width: 24.0;"
                                    + "-fx-pref-height: 24.0;");
                            ImageView imgDoc = new ImageView(new Image(getClass().getResource("res/doc@16.png").toString()));
                            ImageView imgDocSign = new ImageView(new Image(getClass().getResource("res/docSign@16.png").toString()));
                            ImageView imgDocMark = new ImageView(new Image(getClass().getResource("res/docMark@16.png").toString()));

                            // A .p7m extension or the X509 flag takes precedence, so a signed file
                            // is never shown with the timestamp icon.
                            if (item.getPathOriginale().toLowerCase().endsWith(".p7m") || item.getIsX509Certificate()) {
                                buttonDoc.setGraphic(imgDocSign);
                                buttonDoc.setTooltip(new Tooltip("Documento firmato digitalmente"));
                            } else {
                                // Only files that are not signed are checked for the .tsd
                                // timestamp extension. Any other file gets the plain document
                                // icon.
                                if (item.getPathOriginale().toLowerCase().endsWith(".tsd")) {
                                    buttonDoc.setGraphic(imgDocMark);
                                    buttonDoc.setTooltip(new Tooltip("Documento marcato temporalmente"));
                                } else {
                                    buttonDoc.setGraphic(imgDoc);                               
                                }
                            }
                            hboxTipoDoc.getChildren().addAll(buttonDoc, tValueTipoDocumento);
                            GridPane.setMargin(hboxTipoDoc, new Insets(0, 0, 5, 0));
                            gridFattura.add(hboxTipoDoc, 4, 0);

                            final HBox hboxPEC = new HBox();  //PEC
                            hboxPEC.setSpacing(10);
                            hboxPEC.setAlignment(Pos.CENTER_LEFT);
                            ImageView imgPEC = new ImageView(new Image(getClass().getResource("res/pec@16.png").toString()));
                            Button buttonPEC = new Button();
                            buttonPEC.setGraphic(imgPEC);
                            buttonPEC.setStyle("-fx-background-color: transparent;");
                            buttonPEC.setTooltip(new Tooltip("La fattura proviene da una mail PEC"));
                            // The PEC icon is only hidden when the invoice didn't come from PEC
                            // mail, so its space in the grid stays in place.
                            buttonPEC.setVisible(item.getShowMail());
                            hboxPEC.getChildren().add(buttonPEC);
                            GridPane.setMargin(hboxPEC, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxPEC, 1, 1);

                            // BLOCCO CEDENTE PRESTATORE
                            final HBox hboxCedentePrestatore = new HBox();
                            hboxCedentePrestatore.setSpacing(10);
                            hboxCedentePrestatore.setAlignment(Pos.CENTER_LEFT);
                            // An empty supplier name is shown as "Non impostato" rather than as a
                            // blank line.
                            Text tValueCedentePrestatore = new Text((item.getCedentePrestatore().isEmpty()) 
                                    ? "Non impostato" : item.getCedentePrestatore());
                            tValueCedentePrestatore.setFill(colAzzurroScuro);
                            tValueCedentePrestatore.setStyle("-fx-font-style: italic; -fx-font-family: Arial; -fx-font-size: 8pt");
                            tValueCedentePrestatore.setWrappingWidth(140);
                            ImageView imgCedentePrestatore = new ImageView(
                                    new Image(getClass().getResource("res/titleCedentePrestatore@16.png").toString()));
                            hboxCedentePrestatore.getChildren().addAll(imgCedentePrestatore, tValueCedentePrestatore);
                            GridPane.setMargin(hboxCedentePrestatore, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxCedentePrestatore, 2, 1);

                            // BLOCCO CESSIONARIO COMMITTENTE
                            final HBox hboxCessionarioCommittente = new HBox();
                            hboxCessionarioCommittente.setSpacing(10);
                            hboxCessionarioCommittente.setAlignment(Pos.CENTER_LEFT);
                            // An empty customer name is shown as "Non impostato".
                            Text tValueCessionarioCommittente = new Text((item.getCessionarioCommittente().isEmpty()) 
                                    ? "Non impostato" : item.getCessionarioCommittente());
                            tValueCessionarioCommittente.setFill(colAzzurroScuro);
                            tValueCessionarioCommittente.setStyle("-fx-font-style: italic; -fx-font-family: Arial; -fx-font-size: 8pt");
                            tValueCessionarioCommittente.setWrappingWidth(140);
                            ImageView imgCessionarioCommittente = new ImageView(
                                    new Image(getClass().getResource("res/cessionarioCommittente@16.png").toString()));
                            hboxCessionarioCommittente.getChildren().addAll(imgCessionarioCommittente, tValueCessionarioCommittente);
                            GridPane.setMargin(hboxCessionarioCommittente, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxCessionarioCommittente, 3, 1);

                            // The attachments block, with its export and preview buttons, is built
                            // only when the invoice has at least one attachment.
                            if (item.getAttachments().size() > 0) {
                                HBox hboxAllegati = new HBox(); //ALLEGATI
                                hboxAllegati.setSpacing(7);
                                hboxAllegati.setAlignment(Pos.CENTER_LEFT);
                                ImageView imgAllegati = new ImageView(new Image(getClass().getResource("res/attach@16.png").toString()));
                                Text tValueAllegati = new Text("N° allegati: (" + String.valueOf(item.getAttachments().size() + ")"));
                                tValueAllegati.setStyle("-fx-font-family: Arial; -fx-font-size: 9pt");

                                Button buttonDownload = new Button();
                                ImageView imgDownload = new ImageView(new Image(getClass().getResource("res/download.png").toString()));
                                buttonDownload.setGraphic(imgDownload);
                                buttonDownload.getStyleClass().add("buttonCustom");

                                buttonDownload.setTooltip(new Tooltip("Esporta allegati..."));
                                buttonDownload.setCursor(Cursor.HAND);
                                buttonDownload.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent e) {
                                        DirectoryChooser fileChooser = new DirectoryChooser();
                                        fileChooser.setTitle("Seleziona cartella");
                                        // showDialog returns null when the user cancels, and
                                        // nothing is exported then.
                                        directory = fileChooser.showDialog(mainStage);
                                        if (directory != null) {
                                            if (directory.exists()) {
                                                int errorExport = 0;
                                                int numEsportati = 0;
                                                // A null attachment or a missing name counts as an
                                                // error without any write attempt. The loop goes on
                                                // to the other attachments.
                                                for (Attachments attach : item.getAttachments()) {
                                                    if (attach != null) {
                                                        if (attach.getNome() != null) {
                                                            String nomeNormalizzato = myFunctions.NormalizzaNomeFile(attach.getNome());
                                                            try (FileOutputStream fos = new FileOutputStream((directory + "\\" + nomeNormalizzato).replace("\\", "//"))) {
                                                                // The MIME decoder skips line breaks inside the
                                                                // Base64 text, so wrapped attachment data still
                                                                // decodes.
                                                                fos.write(Base64.getMimeDecoder().decode(attach.getAttachment()));
                                                                fos.close();
                                                                numEsportati++;
                                                            } catch (IOException ioException) {
                                                                //NOME FILE ALLEGATO + FORMATO ALLEGATO
                                                                nomeNormalizzato = "allegato_" + Integer.toString(attach.hashCode());
                                                                if (attach.getFormato() != null) {
                                                                    nomeNormalizzato = nomeNormalizzato + "." + attach.getFormato();
                                                                }
                                                                try (FileOutputStream fos = new FileOutputStream((directory + "\\" + nomeNormalizzato).replace("\\", "//"))) {
                                                                    fos.write(Base64.getMimeDecoder().decode(attach.getAttachment()));
                                                                    fos.close();
                                                                    numEsportati++;
                                                                } catch (IOException realIoException) {
                                                                    errorExport++;
                                                                }
                                                            }
                                                        } else {
                                                            errorExport++;
                                                        }
                                                    } else {
                                                        errorExport++;
                                                    }
                                                }
                                                // A single failure turns the whole result into a
                                                // warning. Without errors, the message gives the
                                                // number exported, and the "1 allegato" text is used
                                                // whenever that number is not above one.
                                                if (errorExport > 0) {
                                                    myFunctions.notifier("Attenzione", "Esportazione avvenuta con errori!\nVerificare il documento o il path di destinazione", Alert.AlertType.WARNING, 3000);
                                                } else {
                                                    if (numEsportati > 1) {
                                                        myFunctions.notifier("Esportazione", String.valueOf(numEsportati) + " allegati esportati correttamente!", Alert.AlertType.NONE, 3000);
                                                    } else {
                                                        myFunctions.notifier("Esportazione", "1 allegato esportato correttamente!", Alert.AlertType.NONE, 3000);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });

                                Button buttonDownload2 = new Button();
                                ImageView imgDownload2 = new ImageView(new Image(getClass().getResource("res/preview.png").toString()));
                                buttonDownload2.setGraphic(imgDownload2);
                                buttonDownload2.getStyleClass().add("buttonCustom");
                                buttonDownload2.setTooltip(new Tooltip("Anteprima allegati..."));
                                buttonDownload2.setCursor(Cursor.HAND);
                                buttonDownload2.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent e) {
                                        ShowAllegati(item);
                                    }
                                });

                                hboxAllegati.getChildren().addAll(imgAllegati, tValueAllegati, buttonDownload, buttonDownload2);
                                GridPane.setMargin(hboxAllegati, new Insets(0, 0, 0, 5));
                                gridFattura.add(hboxAllegati, 4, 1);
                            }
                            // The widths apply to the first four grid columns in order: checkbox,
                            // lot/PEC icons, number, and date. The fifth column has no constraint.
                            gridFattura.getColumnConstraints().addAll(new ColumnConstraints(24),
                                    new ColumnConstraints(36),
                                    new ColumnConstraints(170),
                                    new ColumnConstraints(170));

                            vboxContatto.getChildren().add(gridFattura);
                            hboxFatture.getChildren().add(vboxContatto);
                            hboxFatture.setAlignment(Pos.CENTER_LEFT);
                            vboxFattura.getChildren().addAll(hboxFatture);

                            setGraphic(vboxFattura);
                        } else {
                            // A reused cell is cleared when it has no item.
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });
    }
}
