/*
 * Builds and reads HTTP pages for one template-driven browser type. init loads the not-installed
 * URL and two template files, <name>_login and <name>_sign, from the configured directory.
 * writeMessage chooses the login or sign template by the action in the challenge, fills in the
 * message, action URL and not-installed URL placeholders, and returns a text/html reply.
 * readMessage parses the form body for the input and action parameters and lets CBTMessage build
 * the challenge string. Until init runs, both templates are empty strings and the not-installed
 * URL is null.
 */
package se.jalrelin.nbs.browserhandler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

import se.jalrelin.nbs.sdk.HttpMessage;
import se.jalrelin.nbs.server.MpsLogCategory;
import se.jalrelin.nbs.util.CanonicPropertiesExt;

/**
 *
 * Handles template based browsers like CBT.    This is a template
 */
public class BrowserhandlerCBT 
    implements BrowserhandlerProviderIfc
{
    /**
     * Key for the template directory, which BrowserhandlerFactory sets to the absolute path of its
     * browsertemplates directory.
     */
    protected static final String TEMPL_DIR           = "param.browserhandlertemplate.dir";
    /**
     * Suffix of the per-handler key, read as "param.<name>.notinstalledurl".
     */
    protected static final String NOT_INSTALLED_URL   = "notinstalledurl";

    /**
     * Placeholders replaced in the templates, each at every occurrence.
     */
    protected static final String BISR_MESSAGE_TAG       = "<BLUEISR_MESSAGE>";
    protected static final String BISR_ACTION_URL_TAG    = "<BLUEISR_ACTION_URL>";
    protected static final String BISR_NOT_INSTALLED_TAG = "<MULTIPASS_NOT_INSTALLED_URL>";
    protected static final int    READ_BUFFER_SIZE       = 100; /* Could be anything */
    protected static final String CONTENT_TYPE_HEADER    = "Content-Type";
    protected static final String CONTENT_LENGTH_HEADER  = "Content-Length";
    protected static final String CONTENT_TYPE           = "text/html";
    protected static final String DEFAULT_NOT_INSTALLED_URL = "http://nbs.example/notinstalled.html";

    protected String             mySignTemplate;
    protected String             myAuthTemplate;
    protected int                myCurrentAction = -1;
    protected String             myName;
    protected String             myNotInstalledUrl;
    protected CanonicPropertiesExt myConfig;
    protected Logger                       myLog = null;

    protected static final String MPMSG_HTTP_INPUT_PARAM  = "cbtInput";
    protected static final String MPMSG_HTTP_ACTION_PARAM = "cbtAction";


    public BrowserhandlerCBT() {
        myLog = MpsLogCategory.getLogger(BrowserhandlerCBT.class.getName());
        myAuthTemplate = "";
        mySignTemplate = "";
    }

    /** 
     *  Initiates the CBT browserhandler, reads templates and properties
     *    @param name The name prefixing parameters in the configuration. 
     *    @param config Configuration for the templatehandler 
     */
    public void init (String name, Properties config)
        throws BrowserhandlerException
    {
        try {
            // A CanonicPropertiesExt is kept as the same object, and any other Properties is
            // loaded into a new one.
            if (config instanceof CanonicPropertiesExt) {
                myConfig = (CanonicPropertiesExt)config;
            } else {
                myConfig = new CanonicPropertiesExt();
                myConfig.load(config);
            }
            String dir = myConfig.getProperty(TEMPL_DIR);
            myNotInstalledUrl = myConfig.getProperty("param."+name+"."+NOT_INSTALLED_URL);
            if (myNotInstalledUrl == null)
                myNotInstalledUrl = DEFAULT_NOT_INSTALLED_URL;
            myName = name; 
            // For a name such as "cbt", this reads <dir>/cbt_login and <dir>/cbt_sign. A missing
            // file raises an IOException, which becomes ERROR_B_IO.
            myAuthTemplate = readTemplate(dir, name+"_login");
            mySignTemplate = readTemplate(dir, name+"_sign");
        } catch (IOException e){
            throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_IO,e.getMessage());
        }
    }

    /**
     * Reads a template file into a string and returns it.
     */
    protected String readTemplate(String dir, String name) throws IOException {
        // FileReader decodes with the platform default charset. Reading goes in chunks of
        // READ_BUFFER_SIZE characters, and the finally block closes the reader even when a read
        // fails.
        File file = new File(dir,name);
        InputStreamReader fr = new FileReader(file);
        char[] buffer = new char[READ_BUFFER_SIZE];
        StringBuffer result = new StringBuffer();
        int charsRead = 0;
        try {
            while ((charsRead=fr.read(buffer,0,READ_BUFFER_SIZE))!=-1 ) {
                result.append(new String(buffer,0,charsRead));
                }
        } finally {
            fr.close();
        }
        return result.toString();
    }
    /** 
     * Returns the name this browserhandler was initiated with
     */
    public String getName() {
        return myName;
    }
    public String readMessage(HttpMessage m) 
        throws BrowserhandlerException
    {
        byte[] body = m.getBody();
        CBTMessage message = new CBTMessage();
        // A missing body still yields a built message, with neither action nor input set.
        if (null != body){
            myLog.debug ("Input HTTP body: " + new String (body));
            FormParser parser = new FormParser(body);
    
            String challenge = parser.getParameter(MPMSG_HTTP_INPUT_PARAM);
            message.setAction(parser.getParameter(MPMSG_HTTP_ACTION_PARAM));
            message.setInput(challenge);
        }

        return message.buildMessage();
    }
    public HttpMessage writeMessage(String challenge, String action, String notInstalledUrl) 
        throws BrowserhandlerException
    {
        String result = "";
        CBTMessage m = new CBTMessage(challenge);
        String temp;

        // The action in the challenge picks the template: auth inserts the challenge, and sign
        // inserts the base64 data to be signed. Any other action throws ERROR_B_CONFIG.
        switch(m.getActionParam()) {
        case CBTMessage.ACTION_AUTH:
            temp = replaceString(myAuthTemplate, BISR_MESSAGE_TAG, m.getChallenge());
            break;
        case CBTMessage.ACTION_SIGN:
            temp = replaceString(mySignTemplate, BISR_MESSAGE_TAG, m.getTbsBase64());
            break;
        default:
            throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_CONFIG,"Unknown operation");
        }

        temp = replaceString(temp, BISR_ACTION_URL_TAG, action == null ? "" : action);
        // A null notInstalledUrl falls back to the configured or default not-installed URL.
        if (notInstalledUrl == null) notInstalledUrl = myNotInstalledUrl;
        result = replaceString(temp, BISR_NOT_INSTALLED_TAG, notInstalledUrl);//Add not installed page

        myLog.debug("Output HTTP body: " +result);
        HttpMessage reply = new HttpMessage();
        // Content-Length counts bytes in the default charset, which is the same encoding used for
        // the body below.
        reply.setHeader (CONTENT_LENGTH_HEADER, Integer.toString(result.getBytes().length));
        reply.setHeader (CONTENT_TYPE_HEADER, CONTENT_TYPE);
        reply.setBody(result.getBytes());
        return reply;
    }

    /**
     * Replaces every occurrence from left to right, and resumes the search one character after the
     * start of the last replacement in the updated text. Example: "a<M>b<M>" with "XY" replaces at
     * index 1, giving "aXYb<M>", then at index 4, giving "aXYbXY".
     */
    protected String replaceString(String sFile, String what, String to) {
        String copy = new String(sFile);
        StringBuffer replace = new StringBuffer(copy);
        int i = 0;

        // Replace the file tags with the created string

        while (i < copy.length() && (i = copy.indexOf(what, i)) != -1) {
            replace.replace(i, i + what.length(), to);
            i++;
            copy = replace.toString();
        }
        return replace.toString();
    }
}
