/*
 * Pulls the attachment of interest out of a mail file on disk. getMessage converts an .eml file to
 * .msg in the temporary folder, reusing an .msg already there. getAttachment then saves each named
 * attachment into that folder under a name not yet taken and reports the XML or p7m one. All the
 * work relies on the static Functions set by the one-argument constructor, which every Email
 * object shares, for the temporary path, file name helpers, notifications and stylesheet
 * rendering.
 */
package utility;

import com.independentsoft.msg.Attachment;
import com.independentsoft.msg.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javafx.scene.control.Alert;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.cms.CMSException;

public class Email {
   
    /**
     * Static, so constructing any Email with a Functions replaces it for all instances. The no-arg
     * constructor keeps whatever was set before, or null if nothing was set.
     */
    private static Functions myFunctions;
    
    public Email(){
         
    }
    
    public Email(Functions myFunctions) {
        Email.myFunctions = myFunctions;
    }

    public String getMessage(String filename, Boolean verifySign) throws CMSException, IOException{
        
        File pTmp = new File(myFunctions.getPathTmp());
        if(!pTmp.exists()){
            pTmp.mkdir();
        }

        File fileTmp = new File(filename);
        String returnFile="";

        // Takes the last three characters, lowercased, so "a.EML" is treated as eml. Names shorter
        // than three characters are used whole.
        String estensione = filename.substring(Math.max(filename.length() - 3, 0)).toLowerCase();
        if(estensione.equals("eml")){
            File fileMsg = new File(myFunctions.getPathTmp()+myFunctions.getFilenameWithoutExtension(fileTmp.getName())+".msg");
            try{
                // An existing .msg with the same base name is reused and not converted again.
                if(!fileMsg.exists()){
                    Properties properties = System.getProperties(); 
                    Session session = Session.getInstance(properties);
                    try (FileInputStream in = new FileInputStream(filename)) {
                        MimeMessage mimeMessage = new MimeMessage(session, in);
                        Message msgMessage = Independentsoft.convertToMsg(mimeMessage);  
                        msgMessage.save(myFunctions.getPathTmp()+myFunctions.getFilenameWithoutExtension(fileTmp.getName())+".msg", true);
                    }    
                }
                // From here on the converted .msg is read instead of the .eml. Files with other
                // extensions reach getAttachment unchanged.
                filename=myFunctions.getPathTmp()+myFunctions.getFilenameWithoutExtension(fileTmp.getName())+".msg"; 
            }catch(Exception ex){
                // On failure the user is warned for 2.5 s and no attachment is returned: the .eml
                // path is not handed to the .msg reader.
                myFunctions.notifier("Attenzione", ex.getLocalizedMessage(), Alert.AlertType.WARNING, 2500.0);     
                return returnFile;
            }
            
        }  
        returnFile=getAttachment(filename, verifySign);
        
        return returnFile;
    }
    
      
    /**
     * Returns the path of the last xml or p7m attachment met. For xml with decodifica true, it
     * returns whatever applyStyleSheetsXml yields instead. Other attachments are still saved, and
     * an empty string means none matched.
     */
    private  String getAttachment(String attachment, Boolean decodifica ) throws CMSException, IOException{

        String returnAttachment="";
        
        
        Message message = new Message(attachment);
           
        for (Attachment mailAttachment : message.getAttachments()) {
        
            // Attachments without a file name are skipped and not saved.
            if(mailAttachment.getFileName() != null){

                String nomeAllegatoOriginale = mailAttachment.getFileName().toString().trim();
                if(mailAttachment.getLongFileName() != null){
                    nomeAllegatoOriginale =  mailAttachment.getLongFileName().toString().trim();               
                }
                // Drops any folder part of the name, so the file is saved directly in the
                // temporary folder.
                nomeAllegatoOriginale = FilenameUtils.getName(nomeAllegatoOriginale);
                
                // find a file name not yet used in the temporary folder
                int i = 0;
                String nomeAllegatoUnivoco = nomeAllegatoOriginale;
                // Counts up from 1 on the original name: if fattura.xml and fattura[1].xml exist,
                // the file becomes fattura[2].xml.
                while(Files.exists(Paths.get(myFunctions.getPathTmp()+nomeAllegatoUnivoco))){
                    String nomeAllegato = FilenameUtils.removeExtension(nomeAllegatoOriginale);
                    String extAllegato = FilenameUtils.getExtension(nomeAllegatoOriginale);
                    i++;
                    nomeAllegatoUnivoco=nomeAllegato+"["+i+"]."+extAllegato;
                }
               
                mailAttachment.save(myFunctions.getPathTmp()+nomeAllegatoUnivoco);

                String ext = FilenameUtils.getExtension(nomeAllegatoUnivoco);
                if(ext.equalsIgnoreCase("xml")){
                    if (decodifica){
                        returnAttachment = myFunctions.applyStyleSheetsXml(new File(myFunctions.getPathTmp()+nomeAllegatoUnivoco), "");
                    }else{
                        returnAttachment = myFunctions.getPathTmp()+nomeAllegatoUnivoco;
                    }

                }else if(ext.equalsIgnoreCase("p7m")){
                    returnAttachment = myFunctions.getPathTmp()+nomeAllegatoUnivoco;
                }
                
            }               
        }

        return returnAttachment;
    }




}
