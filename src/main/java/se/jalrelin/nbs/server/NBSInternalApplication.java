/*
 * Answers requests for a multipass exchange: it reads a request from a stream, builds or
 * interprets a DER-encoded, Base64-wrapped multipass message for the named service, and writes a
 * reply. init must run before serve, since every request path reads myServiceInstances and
 * myBrowserhandler. processRequest sends create-class requests to createMessage, where a service
 * handler builds a body that makeMessage encodes, and handle-class requests to handleMessage,
 * where getMessage decodes the client's text and handleMultipassMessage passes its body to the
 * matching handler. Failures become result-class replies carrying an error code rather than being
 * thrown to serve.
 */
package se.jalrelin.nbs.server;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import se.jalrelin.cms.CmsIfc;
import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.asn1.AuthenticationRequest;
import se.jalrelin.nbs.asn1.CustomizationCookie;
import se.jalrelin.nbs.asn1.CustomizationRequest;
import se.jalrelin.nbs.asn1.CustomizationResponse;
import se.jalrelin.nbs.asn1.ErrorResponse;
import se.jalrelin.nbs.asn1.GetReceiptRequest;
import se.jalrelin.nbs.asn1.MessageBody;
import se.jalrelin.nbs.asn1.MessageHeader;
import se.jalrelin.nbs.asn1.MultipassMessage;
import se.jalrelin.nbs.asn1.RegistrationFinishRequest;
import se.jalrelin.nbs.asn1.RegistrationStartRequest;
import se.jalrelin.nbs.asn1.ServerFields;
import se.jalrelin.nbs.asn1.SignatureRequest;
import se.jalrelin.nbs.asn1.StoreReceiptRequest;
import se.jalrelin.nbs.browserhandler.BrowserhandlerException;
import se.jalrelin.nbs.server.customization.CustomizationModule;
import se.jalrelin.nbs.server.receipt.ReceiptHandler;
import se.jalrelin.nbs.server.registration.RegistrationHandler;
import se.jalrelin.nbs.server.validation.AuthenticationHandler;
import se.jalrelin.nbs.server.validation.SignatureHandler;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.nbs.util.ServerProperties;
import se.jalrelin.nbs.util.ServiceProperties;
import se.jalrelin.util.Base64;

public class NBSInternalApplication
{
  /**
   * Shared with subclasses; NBSApplication logs through it as well.
   */
  protected Logger myLog = Logger.getLogger(NBSInternalApplication.class.getName());
  protected CmsIfc myCms = null;
  /**
   * Service id to ServiceCollection, filled by initServiceInstance during init and read through
   * getCollection.
   */
  protected HashMap myServiceInstances = new HashMap();   
  /**
   * Set near the end of init and used by serve on every request, so serve depends on init having
   * completed.
   */
  protected MpsBrowserhandler myBrowserhandler;
       
  /**
   * A second call with the same id replaces the earlier collection in the map. NBSApplication
   * overrides this and calls it first, so each id gets its ServiceCollection here either way.
   */
  protected void initServiceInstance(String id, CanonicProperties props) throws NBSCoreServerException
  {
    ServiceCollection collection = new ServiceCollection(id, props);  
    myServiceInstances.put(id, collection);
  }
  
  /**
   * Any exception, from reading the files, from a service's initServiceInstance or from the
   * browser handler, is logged and rethrown as NBSConfigException with the original text and code
   * 201. Services set up before the failure stay in myServiceInstances.
   */
  public void init(CanonicProperties mainProperties,
                   File mgmtConfigFile,
                   File browserHandlerConfigFile,
                   File serviceProviderConfigFile) 
      throws NBSCoreServerException 
  {
      ServiceProperties props = null;
      try {
          ServerProperties nbsProps = new ServerProperties(mgmtConfigFile.getCanonicalPath(),
                                                           browserHandlerConfigFile.getCanonicalPath(),
                                                           serviceProviderConfigFile.getCanonicalPath());
          // Services are created in the order serviceIdentifiers yields them; the browser handler
          // is set up only after every service has been initialised.
          Iterator serviceIter = nbsProps.serviceIdentifiers();
          while (serviceIter.hasNext()) {
              String id = (String) serviceIter.next();
              props = nbsProps.getServiceProperties(id);
              if (null==nbsProps) {
                  return;
              }
              initServiceInstance(id, props.getCanonicProperties());
          }
          // Browserhandler
          myBrowserhandler = new MpsBrowserhandler();
          myBrowserhandler.init( browserHandlerConfigFile );
      }
      catch (Exception e) {
          // props holds the last service read, so the log names that service's property file, or
          // an empty name if the failure came before the first service.
          myLog.error( "Configuration error when fetching service properties from file " 
                     + ((null!=props)?props.getPropertyFileName():"") + " " + e.getMessage());
          myLog.debug( MpsLogCategory.exceptionStackTrace(e) );
          throw new NBSConfigException(e.getMessage());
      }
  }

  /**
   * Calls stop on each collection in turn; the first exception ends the loop and is dropped, so
   * collections after it are not stopped.
   */
  public void stop() 
  {
      try
      {
        for(Object o : myServiceInstances.values()) {
          ((ServiceCollection)o).stop();
        }
      }
      catch (Exception e) {}
  }

  /**
   * Builds a header with the numbers 1 and 0, the current time, and server fields holding the
   * first text and the second one as bytes in the platform default charset. Callers pass the
   * service id first and either a fixed text or the collection's custom id second.
   */
  protected MessageHeader makeHeader(String serviceType, String encoding) 
  {
    ServerFields serverFields = new ServerFields(serviceType, encoding.getBytes());
    return new MessageHeader(1, 0, new java.util.Date(), serverFields);
  }
  
  /**
   * Encodes header and body as DER and then Base64, the text form that getMessage reverses. An
   * encoding failure becomes an NBSCoreServerException with code 0, since this constructor sets
   * none.
   */
  protected String makeMessage(MessageHeader header, MessageBody body) throws NBSCoreServerException
  {
    MultipassMessage mp = new MultipassMessage(header, body);
    
    try {
      byte[] dc = DerCoder.encode(mp.toASN1Object());
      char[] b64 = Base64.encode(dc);
      return new String(b64);
    }
    catch (Exception e) {
      myLog.debug( MpsLogCategory.exceptionStackTrace(e) );
      throw new NBSCoreServerException(e.getMessage());
    }      
  }

  /**
   * Decodes the DER bytes and reads the first component as a SEQUENCE of two integers. The decoded
   * object is returned only when they are 1 and 0; for example 1 and 1 logs and returns null. A
   * top level that is not a SEQUENCE, or another layout, throws instead, which getMessage turns
   * into a parse error.
   */
  protected ASN1Object sanityCheck( byte[] encoded )
      throws Exception
  {
      ConstructedType type = (SEQUENCE) DerCoder.decode( encoded );

      // Make sure that the version is majorVersion=1.minorVersion=0
      SEQUENCE version = (SEQUENCE) ( type.getComponentAt( 0 ) );
      int majorVersion = ( (BigInteger) ( (INTEGER) ( version.getComponentAt( 0 ) ) ).getValue() ).intValue();
      int minorVersion = ( (BigInteger) ( (INTEGER) ( version.getComponentAt( 1 ) ) ).getValue() ).intValue();

      if ( majorVersion != 1 || minorVersion != 0 )
      {
          myLog.info( "Invalid client version connection." );
          type = null;
      }
      return type;
  }

  /**
   * Returns null for a version other than 1.0 and throws with RESULT_MSG_PARSE for bad Base64 or
   * DER, so handleMessage can tell a version error from a parse error.
   */
  public MultipassMessage getMessage(String mp) throws NBSCoreServerException
  {          
      try {
          byte[] msg = Base64.decode(mp.toCharArray() );
          if ( null != mp ) {
                ASN1Object obj = sanityCheck(msg);
                if ( null != obj ) {
                  // de-serialize
                  return new MultipassMessage(obj);
                } else {
                    return null;
                }
          } else {
              return null;
          }
      } catch (Exception e) {
          myLog.debug( e.getMessage() );
          throw new NBSCoreServerException( ServerMessage.RESULT_MSG_PARSE, e.getMessage() );
      }
  }

  /**
   * A missing service-id param is reported as a configuration error with code 201, not as a parse
   * error.
   */
  protected String getServiceId(ServerMessage message) throws NBSCoreServerException
  {
    ServerMessageParam param = message.getParam(ServerMessage.PARAM_SERVICE_ID);
    if (null != param)
      return param.getStringValue();
    else
      throw new NBSConfigException("ServiceId not present in parameters.");
  }
  
  /**
   * An unknown id throws NBSConfigException naming it, so callers use the result without checking
   * for null.
   */
  protected ServiceCollection getCollection(String id) throws NBSCoreServerException
  {
    ServiceCollection collection = (ServiceCollection) myServiceInstances.get(id);
    if (null == collection) {
      throw new NBSConfigException("No configured service with name: " + id);
    }
    return collection;
  }

  
  /**
   * The reply starts as message class. Core errors return a result carrying the exception's code;
   * anything else is logged and gives an internal error. A request type outside the six listed
   * leaves mpm null, so the reply is a message-class reply with no multipass text.
   */
  protected ServerMessage createMessage(ServerMessage inMessage) 
  {
      // "void" message
      ServerMessage outMessage = ServerMessage.getInstance(null);
      outMessage.setClazz(ServerMessage.CLAZZ_MESSAGE);

      MessageBody init = null;
      ServiceCollection services = null;
      String mpm = null;
      try {
          String serviceId = getServiceId(inMessage);
          services = getCollection(serviceId);
          
          // The second header field is this fixed text for every request type except registration
          // finish, which uses the collection's custom id.
          String serviceType = "not used";
          switch (inMessage.getType()) {
              case ServerMessage.TYPE_REG_START_REQ:
                init = ((RegistrationHandler)services.getRegistrationHandler()).create(inMessage);
                mpm = makeMessage(makeHeader(serviceId, serviceType), (RegistrationStartRequest)init);
                break;
              case ServerMessage.TYPE_AUTH_REQ:
                // The authentication handler also gets the reply so it can add params to it;
                // NBSApplication reads the challenge from there.
                init = ((AuthenticationHandler)services.getAuthenticationHandler()).create(inMessage, outMessage);
                mpm = makeMessage(makeHeader(serviceId, serviceType), (AuthenticationRequest)init);
                break;
              case ServerMessage.TYPE_SIGN_REQ:
                init = ((SignatureHandler)services.getSignatureHandler()).create(inMessage);
                mpm = makeMessage(makeHeader(serviceId, serviceType), (SignatureRequest)init);
                break;
              case ServerMessage.TYPE_STORE_REC_REQ:
                init = ((ReceiptHandler)services.getReceiptHandler()).createStoreReceiptReq(inMessage);
                mpm = makeMessage(makeHeader(serviceId, serviceType), (StoreReceiptRequest)init);
                break;
              case ServerMessage.TYPE_GET_REC_REQ:
                init = ((ReceiptHandler)services.getReceiptHandler()).createGetReceiptReq(inMessage);
                mpm = makeMessage(makeHeader(serviceId, serviceType), (GetReceiptRequest)init);
                break;
              case ServerMessage.TYPE_REG_FINISH_REQ:
                init = ((RegistrationHandler)services.getRegistrationHandler()).createFinish(inMessage);
                mpm = makeMessage(makeHeader(serviceId, services.getCustomId()), (RegistrationFinishRequest)init);
                break;
          }
      }
      catch (NBSCoreServerException e) {
          return handleMultipassServerException(e);
      }
      catch (Exception e) {
          myLog.error("Error handling message - " + e.getMessage());
          myLog.debug(MpsLogCategory.exceptionStackTrace(e));
          outMessage = ServerMessage.getInstance(null);
          outMessage.setClazz(ServerMessage.CLAZZ_RESULT);
          outMessage.setResult(ServerMessage.RESULT_INTERNAL_ERROR);

          return outMessage;
      }
      
      outMessage.setMultipassMessage(mpm);

      return outMessage;
  }

  /**
   * Switches on the body type sent by the client; each branch either sets the reply's class and
   * result itself or lets the service handler fill the reply in place. It returns the next
   * outgoing body for registration start and customization and null otherwise, and handleMessage
   * ignores that value. An unlisted type leaves outMessage untouched.
   */
  protected MessageBody handleMultipassMessage(MessageBody body, 
      ServerMessage inMessage, 
      String serviceId,
      ServerMessage outMessage) throws NBSCoreServerException
  {
    MessageBody out = null;
    ServiceCollection services = getCollection(serviceId);
    String mpm = null;
    
    switch (body.getType()) {
      case MessageBody.TYPE_ERROR_RESPONSE:
        ErrorResponse err = (ErrorResponse)body;
        // The client's own error code is copied unchanged into the reply's result.
        myLog.error("Error response from client code=" + err.getErrorCode() + " description=" + err.getErrorDescription());
        outMessage.setClazz(ServerMessage.CLAZZ_RESULT);
        outMessage.setResult(err.getErrorCode());
        break;
      case MessageBody.TYPE_REGISTRATION_START_RESPONSE:
        out = ((RegistrationHandler)services.getRegistrationHandler()).handle(body, inMessage);
        // The registration handler's answer is cast to a finish request; any other type throws
        // ClassCastException, which handleMessage turns into an internal error.
        mpm = makeMessage(makeHeader(serviceId, services.getCustomId()), (RegistrationFinishRequest)out);
        outMessage.setClazz(ServerMessage.CLAZZ_MESSAGE);
        outMessage.setMultipassMessage(mpm);
        break;
      case MessageBody.TYPE_AUTHENTICATION_RESPONSE:
        ((AuthenticationHandler)services.getAuthenticationHandler()).handle(body, inMessage, outMessage);
        break;
      case MessageBody.TYPE_SIGNATURE_RESPONSE:
        ((SignatureHandler)services.getSignatureHandler()).handle(body, inMessage, outMessage);
        break;
      case MessageBody.TYPE_CUSTOMIZATION_REQUEST:
        //
        // Send reply from 'backend'
        CustomizationRequest request = (CustomizationRequest) body;
        CustomizationResponse response = null;
        // A body nested in the customization request is passed back inside the response; without
        // one the response carries none.
        if (null != request.getMessageBody()) {
          out = request.getMessageBody();  
        }
        //
        // Send reply from cookie handler
        CustomizationModule custModule = services.getCustomizationHandler();
        // The cookie is built from the capabilities the client sent, by the service's
        // customization module.
        CustomizationCookie cookie = custModule.generateCustomizationCookie(request.getCapabilities());
        response = new CustomizationResponse(cookie);
        response.setMessageBody(out);
        
        outMessage.setClazz(ServerMessage.CLAZZ_MESSAGE);
        outMessage.setMultipassMessage(makeMessage(makeHeader(serviceId, services.getCustomId()), response));
        out = response;
        break;
      case MessageBody.TYPE_REGISTRATION_FINISH_RESPONSE:
        // A registration finish response is answered with OK without calling any handler.
        outMessage.setClazz(ServerMessage.CLAZZ_RESULT);
        outMessage.setResult(ServerMessage.RESULT_OK);
        outMessage.setType(ServerMessage.TYPE_REG_RESULT);
        break;
      case MessageBody.TYPE_STORE_RECEIPT_RESPONSE:
        ((ReceiptHandler)services.getReceiptHandler()).handleStoreReceiptResp(body, outMessage);
        break;
      case MessageBody.TYPE_GET_RECEIPT_RESPONSE:
        ((ReceiptHandler)services.getReceiptHandler()).handleGetReceiptResp(body, outMessage);
        break;
    }
    
    return out;
  }

  protected ServerMessage handleMessage(ServerMessage inMessage) 
  {
    // Created before decoding so the handlers can fill it in place; it stays the reply unless an
    // exception replaces it.
    ServerMessage outMessage = ServerMessage.getInstance(null);
    
    MultipassMessage mp_in = null;
    
    try {
      mp_in = getMessage(inMessage.getMultipassMessage().toString());
      // Null here means the client's version is not 1.0, answered as a version error.
      if (null == mp_in) {
        outMessage.setClazz(ServerMessage.CLAZZ_RESULT);
        outMessage.setResult(ServerMessage.RESULT_MSG_VERSION);
        return outMessage;
      }
      String serviceId = getServiceId(inMessage);
      MessageBody body = mp_in.getMessageBody();
      handleMultipassMessage(body, inMessage, serviceId, outMessage);
    }
    catch (NBSCoreServerException e) {
        outMessage = handleMultipassServerException(e);
    }
    catch (Exception e) {
        outMessage = ServerMessage.getInstance(null);
        outMessage.setClazz(ServerMessage.CLAZZ_RESULT);
        outMessage.setResult(ServerMessage.RESULT_INTERNAL_ERROR);
    }    
    
    return outMessage;
  }
   
  /**
   * The exception's code becomes the result and its text the error-description param; the paths
   * that catch NBSCoreServerException build their replies here.
   */
  public ServerMessage handleMultipassServerException(NBSCoreServerException e) 
  {
    myLog.error("Nexus BankID Server Error handling message - " + e.getMessage() + " code = " + e.getCode());
    myLog.debug(MpsLogCategory.exceptionStackTrace(e));
    
    ServerMessage outMessage = ServerMessage.getInstance(null);
    outMessage.setClazz( ServerMessage.CLAZZ_RESULT );
    outMessage.setResult( e.getCode() );
    outMessage.addParam(new ServerMessageParam(ServerMessage.PARAM_ERROR_DESC, e.getMessage()));

      return outMessage;
}

  /**
   * The browser exception's own code is only logged; the reply carries RESULT_BROWSER whatever
   * that code is.
   */
  public ServerMessage handleBrowserhandlerException(BrowserhandlerException e) 
  {
    myLog.error("Nexus BankID Server Error handling browser - " + e.getMessage() + " code = " + e.getCode());
    myLog.debug(MpsLogCategory.exceptionStackTrace(e));

    ServerMessage outMessage = ServerMessage.getInstance(null);
    outMessage.setClazz( ServerMessage.CLAZZ_RESULT );
    outMessage.setResult( ServerMessage.RESULT_BROWSER );
    outMessage.addParam(new ServerMessageParam(ServerMessage.PARAM_ERROR_DESC, e.getMessage()));

    return outMessage;
  }
 
  /**
   * Last resort for serve: logs the message, or (null) when there is none, and the full stack
   * trace at debug level; nothing is written to the client.
   */
  public void handle(Exception e)
  {
    String msg = e.getMessage();
    if (null==msg) msg = "(null)";
    myLog.error( msg );
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    myLog.debug( sw.toString() );              
  }
  
  /**
   * Classes other than 1 and 2 are answered with result 200.
   */
  public ServerMessage processRequest(ServerMessage msg) 
  {
      ServerMessage outMessage = null;
      if (msg.getClazz() == ServerMessage.CLAZZ_CREATE)
        outMessage = createMessage(msg);
      else if (msg.getClazz() == ServerMessage.CLAZZ_HANDLE)
        outMessage = handleMessage(msg);
      else
        outMessage = handleMultipassServerException(new NBSCoreServerException(ServerMessage.RESULT_INTERNAL_ERROR, "Unknown message class " + msg.getClazz()));
      
      return outMessage;
  }

  /**
   * This method logs Multipass message. If the target is in non-debug mode it returns at once.
   */
  protected void logMpMessage(ServerMessage message, String what)
  {
      if (!myLog.isDebugEnabled()) {
          return;
      }

      String mpMessage = message.getMultipassMessage();
      myLog.debug(what);    
      if ( null != mpMessage ) {
          myLog.debug( mpMessage );
          try {
              // Decoding serves only the readable ASN.1 dump; failures are dropped so logging
              // cannot change the reply.
              byte[] msg = Base64.decode( mpMessage.toCharArray() );
              ASN1Object obj = DerCoder.decode(msg);
              myLog.debug( ASN1.print(obj) );              
          } catch (Exception e) {
              // ignore
          }
      } else {
          myLog.debug( "(no message)" );
      }
}

  /**
   * Unlike NBSApplication.serve, reading the request is inside the try, so a read failure goes to
   * handle and no reply is written.
   */
  public void serve(InputStream in, OutputStream out) throws IOException 
  {
    try {
        ServerMessage inMessage = ServerMessage.getInstance(null);
        inMessage.readRequest( in );
        
        ServerMessage outMessage = null;
        try {
            if (inMessage.getClazz() == ServerMessage.CLAZZ_HANDLE
             && myBrowserhandler.isRequested( inMessage )) {
                // The browser handler is asked only for handle-class requests, and its return
                // value is not used here.
                myBrowserhandler.readMultipassMessage(inMessage);
            }
            logMpMessage(inMessage, "MultipassMessage in");
            outMessage = processRequest(inMessage);        
            // Only message-class replies are wrapped back through the browser handler; result
            // replies, including errors, skip it.
            if (outMessage.getClazz() == ServerMessage.CLAZZ_MESSAGE && myBrowserhandler.isRequested( inMessage )) {
                myBrowserhandler.writeMultipassMessage(inMessage, outMessage);
            }
        } 
        catch (BrowserhandlerException e) 
        {
            outMessage = handleBrowserhandlerException(e);
        }      
        // Logged after the catch, so a browser-error reply is logged too.
        logMpMessage(outMessage, "MultipassMessage out");
        
        writeResponse( out, outMessage );
    } catch (Exception e) {
        handle(e);
    }

  }
  
  /**
   * NBSApplication.serve writes its reply through this method as well.
   */
  public void writeResponse(OutputStream out, ServerMessage outMessage) throws IOException {
        outMessage.writeResponse( out );
  }
}
