/*
 * Tests the supplier and customer lists, the invoice list with its year and month tabs and text
 * search, and the per-invoice marks. All tests share one program start and run in order, so each
 * one restores the selections and filters it changes. Rows are read back from the rendered cells
 * by joining, with '|', the text of the labels and Text nodes in each cell graphic. The folder
 * from Fatture.cartella yields four invoices, and every count and number checked here depends on
 * that. The last test marks an invoice, restarts the program and checks the mark still filters.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

import entities.Invoice;

/** J5 cedenti prestatori, J6 cessionari committenti, J7 elenco fatture, J8 contrassegni: un solo avvio. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ListeTest {

    /**
     * Static, so the per-class setup can use it.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    void avvio() throws Exception {
        Programma.avviaSuCartella(Fatture.cartella(dir.resolve("fatture")));
    }

    /** Testo di ogni riga visibile: contatore del badge e nome, o numero, data e nomi della fattura. */
    static List<String> righe(ListView<Invoice> lista) throws Exception {
        // Retries until the cells are rendered; a ListView builds cells only for visible rows, so
        // only those rows are read.
        return Programma.attendi(5, () -> {
            List<String> righe = new ArrayList<>();
            for (ListCell<?> cella : Programma.tutti(lista, ListCell.class)) {
                // Skips cells with no item or no graphic, such as those for unused rows of the
                // virtualized list.
                if (cella.getItem() != null && cella.getGraphic() != null) {
                    righe.add(Programma.tutti(cella.getGraphic(), Node.class).stream()
                            .map(n -> n instanceof Labeled ? ((Labeled) n).getText() : n.getClass() == Text.class ? ((Text) n).getText() : null)
                            .filter(t -> t != null && !t.isEmpty()).collect(Collectors.joining("|")));
                }
            }
            return righe;
        });
    }

    static List<String> numeri() {
        // Sorted as strings, so comparisons are lexical: 20/2024 and 21/2024 come before 7.
        return Programma.fatture().getItems().stream().map(Invoice::getNumero).sorted().collect(Collectors.toList());
    }

    @Test
    @Order(1)
    void cedentiContatiOrdinatiELaSceltaRestringeLeFatture() throws Exception {
        // The first list with this style class is the supplier list; the second one, taken with
        // skip(1), is the customer list.
        ListView<Invoice> cedenti = (ListView<Invoice>) Programma.tutti(Programma.scena().getRoot(), ListView.class).stream()
                .filter(l -> l.getStyleClass().contains("list-view-cedente-prestatore-cessionario-committente")).findFirst().get();
        List<String> righe = righe(cedenti);
        assertEquals(3, righe.size(), righe.toString());
        // The first row's counter is 4, the total of invoices; the text after the counter is not
        // checked.
        assertTrue(righe.get(0).startsWith("4|"), righe.toString());
        assertEquals("3|Alfa Forniture S.r.l.", righe.get(1));
        assertEquals("1|Gamma Servizi S.n.c.", righe.get(2));

        // Row 2 is the supplier with a single invoice, which leaves only invoice 7.
        Programma.fx(() -> cedenti.getSelectionModel().select(2));
        assertEquals(List.of("7"), numeri());
        // Lower-case filter text still finds the supplier, so the match ignores case. The invoices
        // then narrow to that supplier's three.
        Programma.fx(() -> ((TextField) cedenti.getParent().lookup(".text-field-filter")).setText("alfa"));
        assertEquals(1, cedenti.getItems().size());
        assertEquals(List.of("1/2023", "20/2024", "21/2024"), numeri());
        Programma.fx(() -> ((TextField) cedenti.getParent().lookup(".text-field-filter")).clear());
        // Clearing the filter and selecting row 0 brings back all four invoices for the tests that
        // follow.
        Programma.fx(() -> cedenti.getSelectionModel().select(0));
        assertEquals(4, numeri().size());
    }

    @Test
    @Order(2)
    void cessionariContatiOrdinatiELaSceltaRestringeLeFatture() throws Exception {
        ListView<Invoice> cessionari = (ListView<Invoice>) Programma.tutti(Programma.scena().getRoot(), ListView.class).stream()
                .filter(l -> l.getStyleClass().contains("list-view-cedente-prestatore-cessionario-committente")).skip(1).findFirst().get();
        List<String> righe = righe(cessionari);
        // Only rows 1 and 2 are compared; the first row is not checked here.
        assertEquals(List.of("1|Beta Clienti S.p.A.", "3|Delta Logistica S.r.l."), righe.subList(1, 3));

        Programma.fx(() -> cessionari.getSelectionModel().select(1));
        assertEquals(List.of("1/2023"), numeri());
        // Upper-case filter text still finds the customer, just as with the supplier list.
        Programma.fx(() -> ((TextField) cessionari.getParent().lookup(".text-field-filter")).setText("DELTA"));
        assertEquals(List.of("20/2024", "21/2024", "7"), numeri());
        Programma.fx(() -> ((TextField) cessionari.getParent().lookup(".text-field-filter")).clear());
        Programma.fx(() -> cessionari.getSelectionModel().select(0));
    }

    @Test
    @Order(3)
    void anniMesiRicercaEBadgeFiltranoLeFatture() throws Exception {
        TabPane anni = Programma.nodo(".tab-pane-year");
        TabPane mesi = Programma.nodo(".tab-pane-month");
        // Tab ids are years as strings with 0 first; selecting tab 0 at the end undoes the year
        // filter.
        assertEquals(List.of("0", "2023", "2024"), anni.getTabs().stream().map(t -> t.getId()).collect(Collectors.toList()));
        Programma.fx(() -> anni.getSelectionModel().select(2));
        assertEquals(List.of("20/2024", "21/2024", "7"), numeri());
        // Month tab 2 within the 2024 tab leaves one invoice, whose rendered row must show its
        // number and both parties.
        Programma.fx(() -> mesi.getSelectionModel().select(2));
        assertEquals(List.of("21/2024"), numeri());
        String riga = righe(Programma.fatture()).get(0);
        assertTrue(riga.contains("21/2024") && riga.contains("Alfa Forniture S.r.l.") && riga.contains("Delta Logistica S.r.l."), riga);
        Programma.fx(() -> mesi.getSelectionModel().select(0));
        Programma.fx(() -> anni.getSelectionModel().select(0));

        // The search field is found from the list's parent, the same lookup used for the side
        // lists.
        TextField cerca = (TextField) Programma.fatture().getParent().lookup(".text-field-filter");
        Programma.fx(() -> cerca.setText("gamma"));
        assertEquals(List.of("7"), numeri());
        assertEquals("1", badgeFatture());
        // Search text in this date form finds invoice 1/2023.
        Programma.fx(() -> cerca.setText("15/03/2023"));
        assertEquals(List.of("1/2023"), numeri());
        Programma.fx(() -> cerca.clear());
        assertEquals("4", badgeFatture());
    }

    static String badgeFatture() {
        // Reads the counter on the invoice list badge. It follows the search, 1 for "gamma", and
        // returns to 4 once the search is cleared.
        return ((Labeled) Programma.fatture().getParent().lookup(".icons-badge-all-large").lookup(".badge-text")).getText();
    }

    @Test
    @Order(4)
    void contrassegniFiltranoESonoRicordatiAlRiavvio() throws Exception {
        Programma.fx(() -> Programma.fatture().getSelectionModel().clearSelection());
        // Finds the rendered cell whose item is invoice 7.
        ListCell<?> cella = Programma.attendi(5, () -> Programma.tutti(Programma.fatture(), ListCell.class).stream()
                .filter(c -> c.getItem() != null && c.getGraphic() != null && "7".equals(((Invoice) c.getItem()).getNumero()))
                .findFirst().orElse(null));
        // The first CheckBox in that cell's graphic is the mark.
        CheckBox contrassegno = Programma.tutti(cella.getGraphic(), CheckBox.class).get(0);
        Programma.fx(() -> contrassegno.setSelected(true));
        @SuppressWarnings("unchecked")
        ComboBox<String> filtro = (ComboBox<String>) Programma.fatture().getParent().lookup(".combo-box-print");
        Programma.fx(() -> filtro.setValue("Solo contrassegnate"));
        assertEquals(List.of("7"), numeri());
        Programma.fx(() -> filtro.setValue("Solo non contrassegnate"));
        // The non-marked filter is the complement: the other three invoices.
        assertEquals(List.of("1/2023", "20/2024", "21/2024"), numeri());

        // Closes every stage and starts again, so the mark can only come from stored state and not
        // from the old window.
        FxToolkit.cleanupStages();
        Programma.avviaEApprova();
        @SuppressWarnings("unchecked")
        ComboBox<String> filtroNuovo = (ComboBox<String>) Programma.fatture().getParent().lookup(".combo-box-print");
        Programma.fx(() -> filtroNuovo.setValue("Solo contrassegnate"));
        assertEquals(List.of("7"), numeri());
    }
}
