package entities;

/**
 * Holds one attachment as a name, a format string and its raw bytes. The byte array is stored and
 * returned as given, so callers share it.
 */
public class Attachments{
    

    /**
     * Constructors.
     */
    public Attachments(){
    }
    
    /**
     * Takes the name, the extension and the binary content, in that order.
     */
    public Attachments(String nomeAllegato, String extAllegato, byte[] cAllegato){ 

        this.nome = nomeAllegato;  
        this.formato = extAllegato;
        this.attachment = cAllegato;
        
    }


    /**
     * @param nomeAllegato to set
     */
    public void setNome(String nomeAllegato){
        this.nome = nomeAllegato;
    }
    
    /**
     * @return the name of the attachment
     */
    public String getNome(){
        return nome;
    }
    
    /**
     * @param extAllegato to set
     */
    public void setFormato(String extAllegato){
        this.formato = extAllegato;
    }
    
    /**
     * @return extension of the attachment
     */
    public String getFormato(){
        return formato;
    }
    
    /**
     * @param cAllegato to set
     */
    public void setAttachment(byte[] cAllegato){
        this.attachment = cAllegato;
    }
    
    /**
     * @return Binary content of the attachment
     */
    public byte[] getAttachment(){
        return attachment;
    }
    
    private String nome;
    private String formato;
    private byte[] attachment;

    /**
     * Lists and combo boxes show the attachment by its name. A null name yields null here.
     */
    @Override
    public String toString(){
        return this.getNome();
    }
}
