package utility;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Scale;

/**
 * Contenitore che mostra il contenuto ingrandito o rimpicciolito secondo zoomFactorProperty()
 * (1 = dimensioni originali) e tiene la label aggiornata con "Zoom: N%".
 */
public class ZoomingPane extends Pane {

    private final Node content;
    private final DoubleProperty zoomFactor = new SimpleDoubleProperty(1);

    public ZoomingPane(Node content, Label label) {
        this.content = content;
        // The pivot is at 0,0, so the content grows from the top-left corner, where layoutChildren
        // places it.
        Scale scale = new Scale(1, 1, 0, 0);
        content.getTransforms().add(scale);
        getChildren().add(content);

        // The clip follows the pane size, so enlarged content is not painted outside the pane.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);

        zoomFactor.addListener((obs, oldValue, newValue) -> {
            scale.setX(newValue.doubleValue());
            scale.setY(newValue.doubleValue());
            // For example, a factor of 1.25 shows "Zoom: 125%". The label is written only on a
            // change, not at construction.
            label.setText("Zoom: " + Math.round(newValue.doubleValue() * 100) + "%");
            // A new factor needs a new content size, which layoutChildren computes.
            requestLayout();
        });
    }

    public DoubleProperty zoomFactorProperty() {
        return zoomFactor;
    }

    /**
     * Il contenuto viene dimensionato sull'area visibile divisa per lo zoom, così che una volta
     * scalato occupi esattamente tutto il pannello.
     */
    @Override
    protected void layoutChildren() {
        // Example: an 800×600 pane at zoom 2 sizes the content to 400×300, which scales back to
        // 800×600. The factor must be above zero.
        content.resizeRelocate(0, 0, getWidth() / zoomFactor.get(), getHeight() / zoomFactor.get());
    }
}
