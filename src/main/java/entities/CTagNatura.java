/*
 * Mutable holder of three strings: an old tag, a new tag and a reference text. Each starts as an
 * empty string, so getters return "" rather than null until a setter stores another value.
 */
package entities;

public class CTagNatura{
    
    public String getVecchioTag() {
        return vecchioTag;
    }
    public void setVecchioTag(String tag) {
        this.vecchioTag = tag;
    }
    public String getNuovoTag() {
        return nuovoTag;
    }
    public void setNuovoTag(String tag) {
        this.nuovoTag= tag;
    }
    public String getTestoRiferimento(){
        return testoRiferimento;
    }
    public void setTestoRiferimento(String testoRiferimento){
        this.testoRiferimento = testoRiferimento;
    }
    String vecchioTag ="";
    String nuovoTag = "";
    String testoRiferimento = "";
}
