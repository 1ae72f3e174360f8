package entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Dati di un blocco DatiOrdineAcquisto (o di un blocco con la stessa struttura: contratto,
 * convenzione, ricezione, fatture collegate): il body in cui si trova, IdDocumento, Data, CodiceCUP,
 * CodiceCIG e le linee a cui si riferisce. I testi restano null finché non vengono impostati.
 */
public class CTagDatiOrdineAcquisto{

    public int getNumeroBody() {
        return numeroBody;
    }
    public void setNumeroBody(int numeroBody) {
        this.numeroBody = numeroBody;
    }
    public String getIdDocumento() {
        return idDocumento;
    }
    public void setIdDocumento(String idDocumento) {
        this.idDocumento = idDocumento;
    }
    public String getData() {
        return data;
    }
    public void setData(String data) {
        this.data = data;
    }
    public String getCodiceCUP() {
        return codiceCUP;
    }
    public void setCodiceCUP(String codiceCUP) {
        this.codiceCUP = codiceCUP;
    }
    public String getCodiceCIG() {
        return codiceCIG;
    }
    public void setCodiceCIG(String codiceCIG) {
        this.codiceCIG = codiceCIG;
    }
    /**
     * Returns the stored list itself, never null. References keep insertion order and duplicates
     * are not filtered.
     */
    public List<Integer> getRiferimentoNumeroLinea() {
        return riferimentoNumeroLinea;
    }
    public void addRiferimentoNumeroLinea(Integer numeroLinea) {
        this.riferimentoNumeroLinea.add(numeroLinea);
    }
    /**
     * Defaults to body 1. The text fields stay null until set, so callers must expect null for a
     * missing IdDocumento, Data, CodiceCUP or CodiceCIG.
     */
    int numeroBody = 1;
    String idDocumento;
    String data;
    String codiceCUP;
    String codiceCIG;
    List<Integer> riferimentoNumeroLinea = new ArrayList<>();
}
