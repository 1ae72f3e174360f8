package entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Dati di un blocco DatiDDT: il body in cui si trova, numero e data del documento di trasporto e
 * le linee a cui si riferisce. Numero e data restano null finché non vengono impostati.
 */
public class CTagDatiDDT{

    public int getNumeroBody() {
        return numeroBody;
    }
    public void setNumeroBody(int numeroBody) {
        this.numeroBody = numeroBody;
    }
    public String getNumeroDDT() {
        return numeroDDT;
    }
    public void setNumeroDDT(String numeroDDT) {
        this.numeroDDT = numeroDDT;
    }
    public String getDataDDT() {
        return dataDDT;
    }
    public void setDataDDT(String dataDDT) {
        this.dataDDT = dataDDT;
    }
    /**
     * Returns the stored list itself, so changes made through it show here. It is never null, and
     * it keeps line numbers in insertion order, duplicates included.
     */
    public List<Integer> getRiferimentoNumeroLinea() {
        return riferimentoNumeroLinea;
    }
    public void addRiferimentoNumeroLinea(Integer numeroLinea) {
        this.riferimentoNumeroLinea.add(numeroLinea);
    }
    /**
     * Defaults to body 1 until setNumeroBody is called.
     */
    int numeroBody = 1;
    String numeroDDT;
    String dataDDT;
    List<Integer> riferimentoNumeroLinea = new ArrayList<>();
}
