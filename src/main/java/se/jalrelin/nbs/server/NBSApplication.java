/*
 * Adds a second path for requests whose browser handler provider is named cbt, matched without
 * regard to case, next to the inherited multipass path. serve reads the request, asks the
 * inherited browser handler whether to unwrap it, and sends CBT requests to processCBTMessage and
 * all others to the inherited processRequest. CBT create requests use the inherited createMessage
 * plus a new CBTMessage. CBT handle requests parse the CBT text and pass it to the signature
 * handler of the NBSServiceCollection kept in myCBTServices under the request's service id.
 */
package se.jalrelin.nbs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.browserhandler.BrowserhandlerException;
import se.jalrelin.nbs.browserhandler.BrowserhandlerProviderIfc;
import se.jalrelin.nbs.browserhandler.CBTMessage;
import se.jalrelin.nbs.serverclient.ServerMessage;

public class NBSApplication extends NBSInternalApplication 
{
  /**
   * Service id to NBSServiceCollection, filled by initServiceInstance during init and read by
   * handleMessage with the id taken from the request; the raw map needs a cast on every read.
   */
  protected HashMap myCBTServices = new HashMap();   

  protected void initServiceInstance(String id, CanonicProperties props) throws NBSCoreServerException
  {
    // The parent call comes first so the same id also gets a ServiceCollection in
    // myServiceInstances, which the inherited createMessage looks up when a CBT create request
    // arrives.
    super.initServiceInstance(id, props);
    NBSServiceCollection collection = new NBSServiceCollection(id, props);  
    myCBTServices.put(id, collection);
  }
  
  /**
   * Takes two arguments, so it overloads rather than replaces the inherited handleMessage, and
   * processRequest still reaches the inherited one. The reply starts as a result-class message and
   * the chosen handler returns the reply to use. An action other than auth or sign leaves that
   * empty result as the answer. The action set on mp_in is what processCBTMessage later writes
   * into the returned CBT text.
   */
  protected ServerMessage handleMessage(ServerMessage inMessage, CBTMessage mp_in) throws NBSCoreServerException 
  {
    // "void" message
    ServerMessage outMessage = ServerMessage.getInstance(null);
    outMessage.setClazz(ServerMessage.CLAZZ_RESULT);
    
    mp_in.getInput();
 
    String serviceId = getServiceId(inMessage);

    NBSServiceCollection services = (NBSServiceCollection)myCBTServices.get(serviceId);
    
    switch (mp_in.getActionParam()) {
      case CBTMessage.ACTION_AUTH:
        // One handler serves both actions; only the last argument, authentication or signature,
        // tells it which one this is.
        outMessage = services.getCBTSignatureHandler().handle(mp_in, inMessage, outMessage, "authentication");
        outMessage.setType(ServerMessage.TYPE_AUTH_RESULT);
        mp_in.setAction("Auth");
        break;
      case CBTMessage.ACTION_SIGN:
        outMessage = services.getCBTSignatureHandler().handle(mp_in, inMessage, outMessage, "signature");
        outMessage.setType(ServerMessage.TYPE_SIGN_RESULT);
        mp_in.setAction("Sign");
        break;
    }
    
    return outMessage;
  }

  public NBSApplication()
  {
    super();
  }
  
  /**
   * Class 1 builds the outgoing request through createMessage and pairs it with a new CBTMessage.
   * Class 2 parses the incoming CBT text and lets handleMessage answer it. Any other class is
   * answered with result 200.
   */
  protected ServerMessage processCBTMessage(ServerMessage inMessage)
  {
    String multipassMessage = inMessage.getMultipassMessage();
    // Logged before any parsing, so debug output shows the raw text even when the steps below
    // fail.
    logCBTMessage(multipassMessage, "CBT Message in");
    
    CBTMessage mp_out = null;
    ServerMessage outMessage = null;
    
    try {
      if (inMessage.getClazz() == ServerMessage.CLAZZ_CREATE)
      {
        outMessage = super.createMessage(inMessage);
        mp_out = new CBTMessage();
              
        switch (inMessage.getType()) {
          case ServerMessage.TYPE_AUTH_REQ:
            // The authentication handler in createMessage writes the challenge into the reply, so
            // the CBT text and the server reply carry the same bytes.
            byte[] challenge = outMessage.getParam(ServerMessage.PARAM_CHALLENGE).getBytesValue();
            mp_out.setChallenge(challenge);
            mp_out.setAction("Auth");
            break;
          case ServerMessage.TYPE_SIGN_REQ:
            // The text to be signed is copied straight from the incoming request's TBS param.
            String userText = inMessage.getParam(ServerMessage.PARAM_TBS).getStringValue();
            mp_out.setTbs(userText);
            mp_out.setAction("Sign");
            break;
          default:
            break;
        }
      }
      else if (inMessage.getClazz() == ServerMessage.CLAZZ_HANDLE)
      {
        // Parses the incoming CBT text; handleMessage then reads this same object and sets its
        // action.
        mp_out = new CBTMessage(multipassMessage);
        outMessage = handleMessage(inMessage, mp_out);
      }
      else
        throw new NBSCoreServerException(ServerMessage.RESULT_INTERNAL_ERROR, "Unknown message class " + inMessage.getClazz());
    }
    catch (NBSCoreServerException e) {
        // Returns at once, so a core server error reply never gets CBT text attached.
        return handleMultipassServerException(e);
    }
    catch (Exception e) {
        // Any other failure becomes an internal-error result; mp_out may already exist here, so
        // CBT text is still attached below.
        outMessage = ServerMessage.getInstance(null);
        outMessage.setClazz(ServerMessage.CLAZZ_RESULT);
        outMessage.setResult(ServerMessage.RESULT_INTERNAL_ERROR);
    } 
    // The CBT text is attached to whichever reply was produced above, unless the request failed
    // before it had one.
    if (null != mp_out)
      outMessage.setMultipassMessage(mp_out.buildMessage());
        
    return outMessage;
  }
  
  /**
   * Logs the label and then the raw CBT text, or a placeholder when there is none, only at debug
   * level; unlike logMpMessage it does not try to decode the text.
   */
  protected void logCBTMessage(String mpMessage, String what)
  {
      if (!myLog.isDebugEnabled()) {
          return;
      }

      myLog.debug(what);
      if ( null != mpMessage ) {
          myLog.debug( mpMessage );
      } else {
          myLog.debug( "(no message)" );
      }
  }
  
  /**
   * Reads the request outside the try, so an IOException while reading goes to the caller instead
   * of to handle. Unlike the inherited serve, readMultipassMessage runs for any message class when
   * the handler reports it requested, and the provider it returns picks the path.
   */
  public void serve(InputStream in, OutputStream out) throws IOException 
  {
    ServerMessage inMessage = ServerMessage.getInstance(null);
    inMessage.readRequest( in );

    try {
        ServerMessage outMessage = null;
        try {      
            BrowserhandlerProviderIfc browserhandlerProvider = null;
            if (myBrowserhandler.isRequested( inMessage )) {
                browserhandlerProvider = myBrowserhandler.readMultipassMessage(inMessage);
            }
            // CBT requests skip logMpMessage and are logged only by processCBTMessage in its own
            // format.
            if ( (null != browserhandlerProvider ) && ("cbt".equalsIgnoreCase(browserhandlerProvider.getName())) ) 
            {
              outMessage = processCBTMessage(inMessage);
            }
            else 
            {
              logMpMessage(inMessage, "MultipassMessage in");
              outMessage = processRequest(inMessage);        
              logMpMessage(outMessage, "MultipassMessage out");

            }
            // Only message-class replies are wrapped back through the browser handler; result
            // replies, including errors, are written as they are.
            if (outMessage.getClazz() == ServerMessage.CLAZZ_MESSAGE && myBrowserhandler.isRequested( inMessage )) {
                myBrowserhandler.writeMultipassMessage(inMessage, outMessage);
            }
        } 
        catch (BrowserhandlerException e) 
        {
            // A browser handler failure replaces whatever reply was being built with a
            // browser-error result.
            outMessage = handleBrowserhandlerException(e);
        }   

        // If writing fails, or an unchecked exception escapes the steps above, handle logs it and
        // nothing more is written.
        writeResponse( out, outMessage );
    } catch (Exception e) {
        handle(e);
    } 

  }

    // end of class  
}
