/*
 * Holds the data of one invoice: the cedente/prestatore and cessionario/committente identifiers
 * and names, the PEC recipient, date, document type code, number, causale, lot number, display
 * flags, file paths and a list of Attachments. It is filled either through the full constructor or
 * through the no-arg constructor and the setters, and no value is validated on the way in. Only
 * two getters compute a value instead of returning a field: getTipoDocumento maps the stored code
 * to a label, and getHashFatturaSuDisco joins the source file name, number and lot number into one
 * key.
 */
package entities;

import java.util.Date;
import java.util.List;

public class Invoice {
  
    
     /**
     * Constructors.
     */
    public Invoice(){
    }
    
    /**
     * Stores every argument as given. nomeFileSorgenteSuDisco is not a parameter, so it stays null
     * until setNomeFileSorgenteSuDisco runs, and until then getHashFatturaSuDisco starts with the
     * text null.
     */
    public Invoice(String pivaCedentePrestatore, String cedentePrestatore, String pivaCFCessionarioCommittente, 
            String cessionarioCommittente, String destinatario, Date dataFattura, String tipoDocumento, 
            String numero, String causale, Integer numeroLotto, Boolean showLotto, Boolean showMail, 
            String pathXML, String pathOriginale, List<Attachments> attachments){ 

        this.pivaCedentePrestattore = pivaCedentePrestatore;  
        this.cedentePrestattore = cedentePrestatore;
        this.pivaCFCessionarioCommittente = pivaCFCessionarioCommittente;
        this.cessionarioCommittente = cessionarioCommittente;
        // The destinatario argument is kept in PECDestinatario and is read back through
        // getPECDestinatario.
        this.PECDestinatario = destinatario;
        this.dataFattura = dataFattura;
        this.tipoDocumento = tipoDocumento;
        this.numero = numero;
        this.causale = causale;
        this.numeroLotto = numeroLotto;
        this.showLotto = showLotto;
        this.showMail = showMail;
        // showAssosoftware is not among the arguments: it starts false here and changes only
        // through setShowAssosoftware. The no-arg constructor leaves it null instead.
        this.showAssosoftware = false;
        this.pathXML = pathXML;
        this.pathOriginale = pathOriginale;
        this.pathOriginale = pathOriginale;
        // The list reference is kept as is, so later changes the caller makes to that list also
        // show up in getAttachments.
        this.attachments = attachments;

    }

    /**
     * @param pivaCedentePrestatore to set
     */
    public void setPivaCedentePrestatore(String pivaCedentePrestatore){
        this.pivaCedentePrestattore = pivaCedentePrestatore;
    }
    
    /**
     * @return the pivaCedentePrestatore
     */
    public String getPivaCedentePrestatore(){
        return pivaCedentePrestattore;
    }
    
    /**
     * @param cedentePrestatore to set
     */
    public void setCedentePrestatore(String cedentePrestatore){
        this.cedentePrestattore = cedentePrestatore;
    }
    
    /**
     * @return the cedentePrestatore
     */
    public String getCedentePrestatore(){
        return cedentePrestattore;
    }
    
    /**
     * @param pivaCFCessionarioCommittente to set
     */
    public void setPivaCFCessionarioCommittente(String pivaCFCessionarioCommittente){
        this.pivaCFCessionarioCommittente = pivaCFCessionarioCommittente;
    }
    
    /**
     * @return the pivaCFCessionarioCommittente
     */
    public String getPivaCFCessionarioCommittente(){
        return pivaCFCessionarioCommittente;
    }
    
    /**
     * @param cessionarioCommittente to set
     */
    public void setCessionarioCommittente(String cessionarioCommittente){
        this.cessionarioCommittente = cessionarioCommittente;
    }
    
    /**
     * @return the cessionarioCommittente
     */
    public String getCessionarioCommittente(){
        return cessionarioCommittente;
    }

    /**
     * @param destinatario to set
     */
    public void setPECDestinatario(String destinatario){
        this.PECDestinatario = destinatario;
    } 
    
    /**
     * @return the PECDestinatario
     */
    public String getPECDestinatario(){
        return PECDestinatario;
    }
    

    /**
     * @param dataFattura to set
     */
    public void setDataFattura(Date dataFattura){
        this.dataFattura = dataFattura;
    }
    
    /**
     * @return the data invoice
     */
    public Date getDataFattura(){
        return dataFattura;
    }
    
    /**
     * 
     * @return the invoice's hash
     */
    public String getHashFatturaSuDisco(){
        // Joins three values with a pipe. For example, nomeFileSorgenteSuDisco "a.xml", numero
        // "12" and numeroLotto 3 give "a.xml|12|3". A null numeroLotto throws NullPointerException
        // from toString, while a null name or number appears as the text null. The key is rebuilt
        // from these fields on every call.
        return nomeFileSorgenteSuDisco + "|" + numero + "|" + numeroLotto.toString();
    }

    /**
     * 
     * @param numero 
     */
    public void setNumero(String numero){
        this.numero = numero;
    }
    /**
     * 
     * @return the invoice number
     */
    public String getNumero(){
        return numero;
    }

    /**
     * 
     * @param causale to set 
     */
    public void setCausale(String causale){
        this.causale = causale;
    }
    /**
     * 
     * @return the Causale of invoice
     */
    public String getCausale(){
        return causale;
    }
    
    /**
     * 
     * @param numeroLotto 
     */
    public void setNumeroLotto(Integer numeroLotto){
        this.numeroLotto = numeroLotto;
    }
    /**
     * 
     * @return lot number
     */
    public Integer getNumeroLotto(){
        return numeroLotto;
    }
  
    /**
     * @param pathXML path of the xml file
     */
    public void setPathXML(String pathXML){
        this.pathXML = pathXML;
    }
    /**
    * @return the path file xml 
    */
    public String getPathXML(){
        return pathXML;
    }
    
     /**
     * @param pathOriginale path of the original file
     */
    public void setPathOriginale(String pathOriginale){
        this.pathOriginale = pathOriginale;
    }
    /**
    * @return the path of the original file
    */
    public String getPathOriginale(){
        return pathOriginale;
    }
    
    /**
    * @param nomeFileSorgenteSuDisco to set
    */
    public void setNomeFileSorgenteSuDisco(String nomeFileSorgenteSuDisco){
        this.nomeFileSorgenteSuDisco = nomeFileSorgenteSuDisco;
    }
    /**
    * @return Name Filesource on the disk
    */
    public String getNomeFileSorgenteSuDisco(){
        return nomeFileSorgenteSuDisco;
    }
    
    /**
     * 
     * @param showLotto to set
     */
    public void setShowLotto(Boolean showLotto){
        this.showLotto = showLotto;
    }
    /**
     * @return the showLotto flag
     */
    public Boolean getShowLotto(){
        return showLotto;
    }
    
    /**
     * 
     * @param showMail to set
     */
    public void setShowMail(Boolean showMail){
        this.showMail = showMail;
    }
    /**
     * @return the showMail flag
     */
    public Boolean getShowMail(){
        return showMail;
    }

    
    /**
     * 
     * @param showAssosoftware to set
     */
    public void setShowAssosoftware(Boolean showAssosoftware){
        this.showAssosoftware = showAssosoftware;
    }
    /**
     * @return the showAssosoftware flag
     */
    public Boolean getShowAssosoftware(){
        return showAssosoftware;
    }
 
    
    /**
    * @param isX509Certificate to set
    */
    public void setIsX509Certificate(Boolean isX509Certificate){
        this.isX509Certificate = isX509Certificate;
    }
    /**
    * @return the isX509Certificate flag
    */
    public Boolean getIsX509Certificate(){
        return isX509Certificate;
    }
  
    /**
    * @param isContrassegnata to set
    */
    public void setIsContrassegnata(Boolean isContrassegnata){
        this.isContrassegnata = isContrassegnata;
    }
    /**
    * @return true of false
    */
    public Boolean getIsContrassegnata(){
        return isContrassegnata;
    }
    
    /**
    * @param tipoDocumento to set
    */
    public void setTipoDocumento(String tipoDocumento){
        // Stores the raw code, but the matching getter returns a descriptive label built from it,
        // not this code.
        this.tipoDocumento = tipoDocumento;
    }  
    
    /**
     * @return the type of document
     */
    public String getTipoDocumento(){
        // Starts with the fallback label, which is returned for any code outside TD01 to TD09. A
        // null tipoDocumento throws NullPointerException at the switch, because switching on a
        // String calls its hashCode.
        String returnTipoDocumento="Tipologia non trovata";
        // Matching is exact and case-sensitive: "TD04" gives "TD04 (nota di credito)", while
        // "td04" or " TD04" reach default and return the fallback.
        switch (tipoDocumento) {
            case "TD01":
                returnTipoDocumento = "TD01 (fattura)";
                break;
            case "TD02":
                returnTipoDocumento = "TD02 (acconto/anticipo su fattura)";
                break;
            case "TD03":
                returnTipoDocumento = "TD03 (acconto/anticipo su parcella)";
                break;
            case "TD04":
                returnTipoDocumento = "TD04 (nota di credito)";
                break;
            case "TD05":
                returnTipoDocumento = "TD05 (nota di debito)";
                break;
            case "TD06":
                returnTipoDocumento = "TD06 (parcella)";
                break;
            case "TD07":
                returnTipoDocumento = "TD07 (fattura semplificata)";
                break;
            case "TD08":
                returnTipoDocumento = "TD08 (nota di credito semplificata)";
                break;
            case "TD09":
                returnTipoDocumento = "TD09 (nota di debito semplificata)";
                break;
            default:
                break;
        }
        
        return returnTipoDocumento;
        
    }
    
    /**
    * @param isFatturaSemplificata to set
    */
    public void setIsFatturaSemplificata(Boolean isFatturaSemplificata){
        this.isFatturaSemplificata = isFatturaSemplificata;
    }  
    
    /**
     * @return the isFatturaSemplificata
     */
    public Boolean getIsFatturaSemplificata(){
        return isFatturaSemplificata;
    }

    /**
     * @param attachments to set
     */
    public void setAttachments(List<Attachments> attachments){
        this.attachments = attachments;
    }
    /**
     * @return attachments
     */
    public List<Attachments> getAttachments(){
        // Returns the stored reference itself, which is null after the no-arg constructor until
        // setAttachments runs.
        return attachments;
    }


     /**
      * Fields without an initializer, including the Boolean flags showLotto, showMail and
      * showAssosoftware, stay null after the no-arg constructor until their setter runs. Unboxing
      * such a null Boolean in a condition throws NullPointerException.
      */
     private String pivaCedentePrestattore;
     private String cedentePrestattore;
     private String pivaCFCessionarioCommittente;
     private String cessionarioCommittente;
     private String PECDestinatario;
     private Date dataFattura;
     private String tipoDocumento;
     private String numero;
     private String causale;
     /**
      * Must be non-null before getHashFatturaSuDisco is called.
      */
     private Integer numeroLotto;
     private Boolean showLotto;
     private Boolean showMail;
     private Boolean showAssosoftware;
     private String pathXML;
     private String pathOriginale;
     private String nomeFileSorgenteSuDisco;
     /**
      * These three flags start false under both constructors, since neither constructor assigns
      * them, and they change only through their setters.
      */
     private Boolean isX509Certificate = false;
     private Boolean isContrassegnata = false;
     private String hashFatturaSuDisco;
     private Boolean isFatturaSemplificata = false;
     private List<Attachments> attachments;
}
