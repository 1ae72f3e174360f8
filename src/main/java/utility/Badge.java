package utility;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * Mostra un controllo (di solito un'icona) con un piccolo contatore sovrapposto nell'angolo in
 * alto a destra. L'aspetto del contatore viene dalle classi di stile aggiunte al badge
 * (icons-badge, icons-badge-all, ... in ControlStyle.css).
 */
public class Badge extends StackPane {

    private final Label labelText = new Label();

    public Badge() {
        // This style class lets the stylesheet shape the counter.
        labelText.getStyleClass().add("badge-text");
        StackPane.setAlignment(labelText, Pos.TOP_RIGHT);
        getChildren().add(labelText);
    }

    /**
     * Imposta il controllo sotto al contatore, al posto di quello precedente.
     */
    public void setControl(Node control) {
        // setAll drops the previous control and puts the label last, so the counter is painted on
        // top of the new control.
        getChildren().setAll(control, labelText);
    }

    public void setText(String text) {
        labelText.setText(text);
    }
}
