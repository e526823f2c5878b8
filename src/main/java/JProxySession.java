import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Each instance owns exactly one accepted client socket. The static fields below are read and
 * written by every session thread and by the settings page in place.
 */
class JProxySession extends Thread{ //extends Thread to make our class runnable
/**
 * Set by the constructor; run closes it and clears it after runEx returns, however runEx ended.
 */
private Socket sClntSock = null;
/**
 * Used only to end the console log line written after a request's headers have been sent.
 */
static final String szLineSeparator = System.getProperty("line.separator");


/**
 * When true, the rebuilt request line gets a CRLF of its own before the CRLF added at send time,
 * so an empty line follows the request line.
 */
static boolean bLineSend = false;
/**
 * These form flags decide which optional selects the settings page shows; bCookieForm also changes
 * how a client Cookie header is forwarded.
 */
static boolean bTagcutForm = false;
static boolean bPasscutForm = false;
/**
 * When true, sc_WriteHeader stops echoing header lines to the console.
 */
static boolean bAnalyzeForm = false;
static boolean bGet2PostForm = false;
static boolean bCookieForm = false;
static boolean bRandProxyForm = false;
static boolean bDependUriForm = false;
static boolean bRefNowStart = false;
static boolean bNoProxyStart = true;
/**
 * When true, localsetting requests are answered here, and the typed proxy, cascade, referer and
 * extra-header texts are used when their modes ask for them.
 */
static boolean bNoneGUI = false;
/**
 * When true, runEx unwraps redirect links of one search host, keeping only the text between
 * "DEST=" and the first "&".
 */
static boolean bKillGooRedirect = false;
/**
 * Generated once per process and placed as a hidden field in both settings forms; a settings query
 * that lacks "token=" plus this value gets 403.
 */
static String szLocalToken = Long.toHexString(new SecureRandom().nextLong());	//asked back by the Local Setting forms

/**
 * An empty szDefaultTimeout skips the whole timeout step, so no read timeout is set on the
 * upstream socket.
 */
static String szDefaultTimeout = "";
static String szStoreTimeout = "";
static int iDefaultTimeout = 0;
/**
 * Read timeout in seconds; 0 is passed to setSoTimeout as 0, which the socket treats as no
 * timeout.
 */
static int iTimeout = 20;

static String szResetReferer = "http://proxy-home.example/";
static String szResetHeader = "X-Forwarded-For: 203.0.113.123";

/**
 * The stored texts start as copies of the reset values and are replaced by the referertext and
 * headertext settings.
 */
static String szStoreReferer = szResetReferer;
static String szStoreHeader = szResetHeader;
/**
 * Typed cascade and proxy targets, used only in mode 2 and only when bNoneGUI is true; if one is
 * empty, runEx replies 400.
 */
static String szStoreCascade = "";
static String szStoreProxy = "";
static int iCascadeNumber = 0;
static String[] aszCascadeUri;

static int iProxyNumber = 0;
/**
 * An entry equal to "Random Proxy" makes runEx pick one of the other entries, indexes 1 to
 * iProxyNumber-1, so index 0 is never chosen at random.
 */
static String[] aszProxyUri;

static int iAgentNumber = 0;
/**
 * A matching header-set entry whose value contains "<RANDOM>" at position 1 or later gets a
 * User-Agent drawn uniformly from the first iAgentNumber entries here.
 */
static String[] aszUserAgent;

static int iHeaderMax = 0;
static int iHeaderNumber = 0;
/**
 * Header sets: names label the settings select, and each value row holds iHeaderMax "Name: value"
 * entries; iHeaderSelect chooses the row used for every request.
 */
static String[] aszHeaderName;
static String[][] aszHeaderValue;

static int iTagcutMax = 0;
static int iTagcutNumber = 0;
/**
 * Tag-cut sets, same layout: iTagcutSelect picks a row of iTagcutMax patterns applied to text
 * response bodies.
 */
static String[] aszTagcutName;
static String[][] aszTagcutValue;

static int iDependUriMax = 0;
static int iDependUriNumber = 0;
/**
 * Per-URI rule sets, same layout: iDependUriSelect picks a row of iDependUriMax rules whose first
 * characters select the kind of rule.
 */
static String[] aszDependUriName;
static String[][] aszDependUriValue;

/**
 * Current selections; each is an index into the matching list above and comes from the option
 * values of the settings form.
 */
static int iCascadeSelect;
static int iProxySelect;
static int iHeaderSelect;
static int iTagcutSelect;
static int iEncodeSelect;
static int iDependUriSelect;
static int iTimeoutSelect;
static String szTimeoutSelect;

/**
 * Mode values are positions in the label arrays below, for example iProxyMode 0, 1 and 2 match "No
 * Proxy", "Proxy On" and "Proxy Text".
 */
static int iCascadeMode = 0;
static int iProxyMode = 1;
static int iHeaderMode = 0;
static int iRefererMode = 0;
static int iConnectionMode = 0;

static boolean bDependUriMode = true;
static boolean bCookieMode = false;
static boolean bGet2PostMode = false;
static boolean bPasscutMode = true;
static boolean bRandomMode = false;

/**
 * Created with the session; lNowSec copies its time after the upstream connect, so a 408 report
 * counts seconds from session creation.
 */
Date DateNow = new Date();
long lNowSec = 0;

/**
 * Per-request state: the target URI as received, before Get2Post strips its query; the proxy label
 * for the log; and the GET query moved into a POST body with its length.
 */
String szDestinationUri = "";
String szProxyStatus = "";
String szGetQuery = "";

int iLengthQuery = 0;

boolean bGet2PostEnable = false;
/**
 * Extra header line chosen by a "!" rule; sc_GetAndSendHeader writes it after the header-set
 * entries.
 */
String szDependUriHeader = "";

//for set

 static String[] aszEncodeType = {"SJIS","EUCJIS","JIS"};
 /**
  * In each label array the index is the value the settings form sends back and the value of the
  * matching mode field.
  */
 static String[] aszDependUse = {"Depend On","Depend Off"};
 static String[] aszProxyUse = {"No Proxy","Proxy On","Proxy Text"};
 static String[] aszCascadeUse = {"Cascade Off","Cascade On","Cascade Text"};
 static String[] aszHeadMode = {"Head Off","Head On"};
 static String[] aszRefererMode = {"Referer Init","Referer Text","Refere Now Axs","Referer Not"};
 static String[] aszPasscutMode = {"Send @ Through","Passwd @ Cut"};
 static String[] aszEncodeMode = {"Through","Kill S-JIS","Kill EUC","Kill JIS"};
 static String[] aszGet2PostMode = {"Get2Post Off","Get2Post On"};
 static String[] aszCookieMode = {"Cookie Off","Cookie On"};
 static String[] aszConnectionMode = {"Connection On","PC.C Through","ProxyConnection Off","ProxyConnection On"};

 /**
  * Index 0 takes the typed manual timeout, 1 to 6 give their seconds directly, and 7 ("Infinity")
  * sets the timeout to 0.
  */
 static String[] aszTimeout = {"Manual","15","30","45","60","90","120","Infinity"};


  /**
   * Scans every position and compares lowercased slices, so matching ignores case. After a
   * replacement the index jumps to the end of the inserted text, so the text is never rescanned:
   * replacing "<script" with "<! script" in "a<SCRIPT>" matches at 1, gives "a<! script>", and
   * moves on to index 10. Callers skip empty search strings.
   */
  private String sc_TagReplace(String szStoreTagRep, String szRepSear, String szRepTgt){  //case-insensitive replace of every occurrence

  for(int i = 0; i <= szStoreTagRep.length() - szRepSear.length();i++){
    if(szStoreTagRep.substring(i,i + szRepSear.length()).toLowerCase().equals(szRepSear.toLowerCase())){
      szStoreTagRep = szStoreTagRep.substring(0,i) + szRepTgt + szStoreTagRep.substring(i + szRepSear.length(),szStoreTagRep.length());
      i = i - 1 + szRepTgt.length();
      }
     }
   return (szStoreTagRep);
  }

  /**
   * Handles the whole request. Steps run in a fixed order: local-address check, request line,
   * settings page, upstream choice, method check, per-URI rules, connect with timeout, request
   * line rewrite, headers, body, response. Every failure answers through sc_ReplyInvalid and
   * returns; run then closes the client socket.
   */
  private void runEx(){
    // Create the streams for the client socket
    DataInputStream clientIn = null;
    DataOutputStream clientOut = null;

    // Create the streams for the url
    DataInputStream   in  = null;
    DataOutputStream  out = null;

    URL url = null;
    Socket server_sock = null;

    String  line = "";
    String  method = "";
    String _url = "";
    String  version = "";
    String proxyurl = "";
    JProxyHeader hdrline = null;
    String szDependUriLocal = "";
    String  szNameLocal = "";
    String szValueLocal = "";

    // Set by a "-" or "/-" rule; it forces a direct connection and a path-only request line even
    // when a proxy is selected.
    boolean bDirectUri = false;
    // These per-request instance fields are reset before the request is parsed, because
    // sc_GetAndSendHeader reads them.
    bGet2PostEnable = false;
    szGetQuery = "";
    iLengthQuery = 0;

try {
// Create the streams for the client socket
clientIn  = new DataInputStream ( new BufferedInputStream(sClntSock.getInputStream()));
clientOut = new DataOutputStream( new BufferedOutputStream(sClntSock.getOutputStream()));
} catch ( Exception e ) {
System.out.println("while attaching streams to client socket :" + e);
return ; // and finish the client session
}

try  {
byte[] baLocalName;
// Builds a dotted address from the first four bytes of the peer address; a client at any other
// IPv4 address gets an error page and nothing is forwarded.
baLocalName = sClntSock.getInetAddress().getAddress();
String szLocalName = "" + (0xff & baLocalName[0]) + "." + (0xff & baLocalName[1]) + "."+
                          (0xff & baLocalName[2]) + "." + (0xff & baLocalName[3]);
if(!szLocalName.equals("127.0.0.1")){sc_ReplyInvalid(clientOut,"404 Forbidden","by rule");return;}
}catch(Exception e){}

// Read the first line of request message from the client
  try {line = clientIn.readLine();} catch (IOException e) {return;}

  // The request line is split on spaces into method, URI and version; the version token is read
  // only after the upstream has been chosen.
  StringTokenizer tokenizer = new StringTokenizer(line," ");            // to Tokenizer



    if (tokenizer.hasMoreTokens())              // get method
      method = tokenizer.nextToken();

    if (tokenizer.hasMoreTokens())  {           // get URI
      _url = tokenizer.nextToken();
    if(!bPasscutMode){
        int iAtMarkPos = _url.indexOf('@');
        if(iAtMarkPos != -1){
         if(_url.indexOf("//") != -1){
             _url  = _url.substring(0,_url.indexOf("//")+2) + _url.substring(iAtMarkPos+1);
            }else{
            _url  = _url.substring(iAtMarkPos+1);
            }
          }
        }
      _url = sc_AddHTTP(_url);

    // Settings requests never reach an upstream: with no query the form is sent, without the token
    // 403 is sent, and otherwise the query is applied.
    if(bNoneGUI && _url.toLowerCase().startsWith("http://localsetting/")){
      StringTokenizer stLSTokenTemp = new StringTokenizer(_url,"?");
      if(stLSTokenTemp.hasMoreTokens())stLSTokenTemp.nextToken();
      if(stLSTokenTemp.hasMoreTokens())szGetQuery = stLSTokenTemp.nextToken();

      if(szGetQuery.equals("")){
         sc_LocalSetting(clientOut);
         return;
         }else if(szGetQuery.indexOf("token=" + szLocalToken) == -1){
         sc_ReplyInvalid(clientOut,"403 Forbidden","Setting is accepted only from the Local Setting page.");
         return;
         }else {
         sc_LocalSettingAnalyze(szGetQuery,clientOut);
         return;}
       }

        // Records the target before Get2Post removes its query; the per-URI rules, the Referer
        // "Now" mode and the log all use this full form.
        szDestinationUri = _url;

    if(bGet2PostMode && method.equals("GET")){
      StringTokenizer stTokenTemp = new StringTokenizer(_url,"?");
      if(stTokenTemp.hasMoreTokens()){
        _url = stTokenTemp.nextToken();
        if(stTokenTemp.hasMoreTokens()){
          szGetQuery = stTokenTemp.nextToken();
          iLengthQuery = szGetQuery.length();

          method = "POST";
          bGet2PostEnable = true;
          }
       }
      }
    }


  // Chooses the connect address. With no proxy, cascade mode 1 uses the selected cascade entry,
  // mode 2 the typed cascade, and otherwise the target itself. Proxy mode 2 uses the typed proxy,
  // and any other mode uses the selected list entry, drawing at random when that entry is "Random
  // Proxy".
  if(iProxyMode == 0)  {
    szProxyStatus = "[Direct]";
    if(iCascadeMode == 1){
      proxyurl = aszCascadeUri[iCascadeSelect];
      }else if(iCascadeMode == 2){
      if(bNoneGUI)proxyurl = szStoreCascade;
      }else{
      proxyurl = _url;
      }
      }else if(iProxyMode == 2){
      if(bNoneGUI)proxyurl = szStoreProxy;
      szProxyStatus = proxyurl;
      }else{
      proxyurl = aszProxyUri[iProxySelect];
      bRandomMode = false;
      if(proxyurl.equals("Random Proxy")){
        bRandomMode = true;
        // With iProxyNumber 4 the random index is 0 to 2, and adding 1 picks entry 1, 2 or 3.
        int iRandProxy = (int)(Math.random() * (iProxyNumber - 1));
        proxyurl = aszProxyUri[iRandProxy + 1];
        }
      szProxyStatus = proxyurl;
      }

      // Also catches typed proxy or cascade modes while bNoneGUI is false, since proxyurl stays
      // empty then.
      if(proxyurl.equals("")){
        sc_ReplyInvalid(clientOut,"400 Bad request","Proxy / Cascade field is empty.");
        return;
        }

      proxyurl = sc_AddHTTP(proxyurl);

    if (tokenizer.hasMoreTokens())              // get Version
      version = tokenizer.nextToken();

  // Checked after Get2Post, so only GET and POST continue; any other method gets 400.
  if (!method.equals("GET") && !method.equals("POST"))
    {sc_ReplyInvalid(clientOut,"400 Bad request",method + " is bad request.");
    return;
  }

//szDependUriMode
   szDependUriHeader = "";


  // Rule kinds by prefix: "'" blocks a URI prefix, "/'" blocks a substring, "+" and "/+" block
  // when neither proxy nor cascade is in use, "-" and "/-" force a direct connection, and
  // "!prefix+Header" adds a header. Every rule in the selected row is tried in order; a block
  // returns at once.
  if(bDependUriMode){
   for(int i=0; i < iDependUriMax; i++){
    try{
     szDependUriLocal = aszDependUriValue[iDependUriSelect][i];
     // Both slices are taken before the empty check, so entries shorter than two characters throw
     // and the catch below skips them.
     szNameLocal = szDependUriLocal.substring(1);
     szValueLocal = szDependUriLocal.substring(2);

     if(szDependUriLocal.equals("")){
      } else if(szDependUriLocal.startsWith("'")){
        if(szDestinationUri.toUpperCase().startsWith(szNameLocal.toUpperCase())){
        sc_ReplyInvalid(clientOut,"403 Forbidden","You must not access " + szNameLocal + " .");
        return;
        }
      }else if(szDependUriLocal.startsWith("/'")){
       if(szDestinationUri.toUpperCase().indexOf(szValueLocal.toUpperCase()) > -1){
        sc_ReplyInvalid(clientOut,"403 Forbidden","You must not access URI contains " + szValueLocal + " .");
        return;
       }
      } else if(szDependUriLocal.startsWith("+")){
        if(szDestinationUri.toUpperCase().startsWith(szNameLocal.toUpperCase()) && iProxyMode == 0 && iCascadeMode == 0){
        sc_ReplyInvalid(clientOut,"403 Forbidden","You must access " + szNameLocal + " with a proxy.");
        return;
        }
      }else if(szDependUriLocal.startsWith("/+")){
       if(szDestinationUri.toUpperCase().indexOf(szValueLocal.toUpperCase()) > -1 && iProxyMode == 0 && iCascadeMode == 0){
        sc_ReplyInvalid(clientOut,"403 Forbidden","You must access URI contains " + szValueLocal + " with a proxy.");
        return;
       }
      } else if(szDependUriLocal.startsWith("-")){
       if(szDestinationUri.toUpperCase().startsWith(szNameLocal.toUpperCase())){
        proxyurl = szDestinationUri;
        szProxyStatus = "[Direct]";
        bDirectUri = true;
       }
      } else if(szDependUriLocal.startsWith("/-")){
       if(szDestinationUri.toUpperCase().indexOf(szValueLocal.toUpperCase()) > -1){
        proxyurl = szDestinationUri;
        szProxyStatus = "[Direct]";
        bDirectUri = true;
       }
      }else if(szDependUriLocal.startsWith("!") && szDependUriLocal.indexOf("+") > 0){
         StringTokenizer st = new StringTokenizer(szDependUriLocal,"+");
         if(st.hasMoreTokens()){
           szNameLocal = st.nextToken().substring(1);
          }
         if(szDestinationUri.toUpperCase().startsWith(szNameLocal.toUpperCase()) && st.hasMoreTokens()){
           szDependUriHeader =  st.nextToken();
         }
      }
     }catch(Throwable th){} //handle any errors
   }
  }

  // Parses the connect address, which is the proxy or cascade, or the target itself on a direct
  // connection.
  try {url = new URL(proxyurl);} // Normalize URL
  catch ( Exception e ) {
            sc_ReplyInvalid(clientOut,"400 Bad Request",e.toString() + " - " + proxyurl);
            return ; // and finish the client session
            }

        // Any scheme other than http is refused with 403 before a socket is opened.
        if (!url.getProtocol().equalsIgnoreCase("HTTP"))
        {
            sc_ReplyInvalid(clientOut,"403 Forbidden","Only HTTP is enabled - " + url.toString());
            return ;   // and finish the client session
        }

// Open a new socket to the url host
  try {server_sock = new Socket(url.getHost(),(url.getPort()==-1)?80:url.getPort());

  // Selects the read timeout. Case 0 parses the typed value only when bNoneGUI is false and falls
  // back to iDefaultTimeout when it does not parse. Cases 1 to 6 fall through to parse their
  // label, so index 3 gives "45" and then setSoTimeout(45000). Case 7 sets 0.
  if(!szDefaultTimeout.equals("")){

    switch(iTimeoutSelect){
      case 0: try{if(!bNoneGUI)iTimeout = Integer.parseInt(szStoreTimeout);}catch(Exception e){iTimeout = iDefaultTimeout;}; break;
      case 1:;
      case 2:;
      case 3:;
      case 4:;
      case 5:;
      case 6: try{iTimeout = Integer.parseInt(aszTimeout[iTimeoutSelect]);}catch(Exception e){}; break;
      case 7: iTimeout = 0; break;
      default: try{iTimeout = iDefaultTimeout;}catch(Exception e){}; break;
      }

  lNowSec = DateNow.getTime();

  try{
    server_sock.setSoTimeout(iTimeout * 1000);
  }catch (Exception e){System.out.println("set failed : " + e);}
  }
  }
  catch ( Exception e ) {
            // Failure to connect or to set the timeout gives 502 naming the connect address.
            sc_ReplyInvalid(clientOut,"502 Bad Gateway",e.toString() + " - " + proxyurl);
            return ; // and finish the client session
            }



// Create the streams to talk with the host
  try {
in  = new DataInputStream (new BufferedInputStream( server_sock.getInputStream()));
// Upstream streams; a failure here is only logged, and the client gets no reply.
out = new DataOutputStream(new BufferedOutputStream(server_sock.getOutputStream()));
} catch ( Exception e ) {
System.out.println("while getting stream from url :" + e);
return ; // and finish the client session
}

// Path plus query of the connect URL; it forms the request line when talking straight to the
// origin.
String u = url.getFile();

if(bKillGooRedirect){
  if(_url.toLowerCase().startsWith("http://www.goo.ne.jp/") || url.getHost().equals("www.goo.ne.jp ")){
   if(_url.toUpperCase().indexOf("RESULTS_CT.ASP?DEST=HTTP://") > 0){
     _url =  _url.substring(_url.toUpperCase().indexOf("DEST=") + 5,_url.indexOf("&"));
   } else if(u.toUpperCase().indexOf("RESULTS_CT.ASP?DEST=HTTP://") > 0){
      u =  u.substring(u.toUpperCase().indexOf("DEST=") + 5,u.indexOf("&"));
    }
  }
}

  // Request line form: cascade list mode prefixes the cascade URI to the target; cascade text mode
  // keeps the line exactly as the client sent it; a proxy gets the absolute URI; a direct
  // connection gets only the path.
  if(iCascadeMode == 1){
    line = method + " " + sc_AddHTTP(aszCascadeUri[iCascadeSelect]) + _url + " " + version + (bLineSend?"\r\n":"");
  } else if(iCascadeMode == 2){
    // the request line is forwarded as received from the client
  } else if(iCascadeMode == 0 && iProxyMode != 0){
    line = method + " " + _url + " " + version + (bLineSend?"\r\n":"");
  } else {
    line = method + " " + u + " " + version + (bLineSend?"\r\n":"");
    }

    // A direct-connection rule wins over the modes above and always sends the path-only form.
    if(bDirectUri){
      line = method + " " + u + " " + version + (bLineSend?"\r\n":"");
    }

// Send URI as first line of request


	try {out.writeBytes(line+"\r\n");}
	catch (Exception e) {sc_ReplyInvalid(clientOut,"502 Bad Gateway",e.toString() + " - " + proxyurl);return;}

	JProxyHeader myheader;

	// Headers must follow the request line and come before the body; the result is the last
	// Content-Length header the client sent, or null.
	myheader = sc_GetAndSendHeader(clientIn,out);

	if (myheader != null && myheader.sc_GetName().equalsIgnoreCase("content-length")) {

          hdrline = myheader;

        }

	try {out.flush();}
        catch ( IOException e ) {}

        // Copies exactly the declared number of request-body bytes from client to upstream, so the
        // client stream is not read past the request.
        if (hdrline != null)
        {
            // Send the information from the client
            sc_StreamCopyBytes(clientIn,out,hdrline.sc_GetValueInt());
        }


// Send the result from the host back to the client
sc_StreamCopyBytes(in,clientOut,-1);

	// The client streams are dropped without closing; run closes the client socket afterwards.
	clientIn = null;
	clientOut = null;
	in = null;
	out = null;

try {
// Closing the upstream socket ends this request; a failure here is only logged.
server_sock.close();
} catch ( Exception e ) {
System.out.println("while closing the server socket :" + e);
return ; // and finish the client session
}
server_sock = null;


} // End of runEx


  /**
   * Reads one byte at a time so nothing past the line is taken from the stream, leaving the body
   * for the later copy. Each byte is decoded on its own with the default charset; the returned
   * line keeps its "\n" and any "\r". Returns null at end of stream before a newline, dropping the
   * partial line, and on any error.
   */
  private String sc_ReadLine(DataInputStream in){ //reads one line up to and including LF

    byte oByte[] = new byte[1];
    String szStoreLine = "";
    String strTemp = "";

    try{
      while (in.read(oByte) == 1){
        if(oByte[0] == 10){
           szStoreLine = szStoreLine + "\n";
           return(szStoreLine);
           }
           strTemp = new String(oByte);
           szStoreLine = szStoreLine + strTemp;
      }
    }catch(Exception e){return null;}



  return null;
  }


/**
 * Only stores the socket; all work starts when the thread runs.
 */
public JProxySession (Socket sClntSock) {
this.sClntSock = sClntSock;
}

  /**
   * Builds the settings page as one HTTP/1.0 reply without Content-Length, so the closing of the
   * socket ends the body. Every option value is an index that sc_LocalSettingAnalyze parses back
   * into the matching static field, and both forms carry the token hidden field. The second form
   * sends lilith=stop, which ends the process.
   */
  private void sc_LocalSetting(DataOutputStream clientOut){

  String szStoreMessage = "HTTP/1.0 200 OK\r\n\r\n";
  szStoreMessage = szStoreMessage + "<HTML>\r<HEAD><TITLE>- Local Setting for Lilith -</TITLE></HEAD><BODY>\r";

  szStoreMessage = szStoreMessage + "<FORM action=\"http://localsetting/\" method=\"get\">\r";
  szStoreMessage = szStoreMessage + "<INPUT type=\"hidden\" name=\"token\" value=\"" + szLocalToken + "\">\r";

//CASCADE
   if(iCascadeNumber > 0){
  szStoreMessage = szStoreMessage + "<SELECT name=\"cascade\" size=\"1\">\r";

  for(int i = 0; i < iCascadeNumber; i++){
      szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
    if(i == iCascadeSelect){
      szStoreMessage = szStoreMessage + " selected>";
      }else{
      szStoreMessage = szStoreMessage + ">";
    }
      szStoreMessage = szStoreMessage + aszCascadeUri[i] + "\r";
  }

  szStoreMessage = szStoreMessage + "</SELECT><BR>\r";
  }

  //PROXY
  szStoreMessage = szStoreMessage + "<SELECT name=\"proxy\" size=\"1\">\r";

  for(int i = 0; i < iProxyNumber; i++){
      szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
    if(i == iProxySelect){
      szStoreMessage = szStoreMessage + " selected>";
      }else{
      szStoreMessage = szStoreMessage + ">";
    }
      szStoreMessage = szStoreMessage + aszProxyUri[i] + "\r";
  }

  szStoreMessage = szStoreMessage + "</SELECT>";

  //HEADER
  szStoreMessage = szStoreMessage + "<SELECT name=\"headset\" size=\"1\">\r";

  for(int i = 0; i < iHeaderNumber; i++){
      szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
    if(i == iHeaderSelect){
      szStoreMessage = szStoreMessage + " selected>";
      }else{
      szStoreMessage = szStoreMessage + ">";
    }
      szStoreMessage = szStoreMessage + aszHeaderName[i] + "\r";
  }

  szStoreMessage = szStoreMessage + "</SELECT><BR>\r";

   if(bDependUriForm){
  //DEPEND URI
     szStoreMessage = szStoreMessage + "<SELECT name=\"dependuri\" size=\"1\">\r";

  for(int i = 0; i < iDependUriNumber; i++){
      szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
    if(i == iDependUriSelect){
      szStoreMessage = szStoreMessage + " selected>";
      }else{
      szStoreMessage = szStoreMessage + ">";
    }
      szStoreMessage = szStoreMessage + aszDependUriName[i] + "\r";
  }

    szStoreMessage = szStoreMessage + "</SELECT>\r";


    szStoreMessage = szStoreMessage + "<SELECT name=\"depend\" size=\"1\">\r";

    for(int i = 0; i < 2; i++){
      szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
     // For "depend" option 0 means on, while for "get2post" and "cookie" option 0 means off; the
     // analyzer keeps the same meanings.
     if((bDependUriMode && i == 0) || (!bDependUriMode && i == 1)){
      szStoreMessage = szStoreMessage + " selected>";
      }else{
      szStoreMessage = szStoreMessage + ">";
     }
      szStoreMessage = szStoreMessage + aszDependUse[i] + "\r";
    }

    szStoreMessage = szStoreMessage + "</SELECT><BR>\r";
    }

  //TIMEOUT
   if(iDefaultTimeout != 0){
    // Typed texts go through sc_HtmlEscape before being placed inside the value attribute.
    szStoreMessage = szStoreMessage + "<INPUT type=\"text\" size=\"5\" name=\"time\" value=\"" + sc_HtmlEscape(szStoreTimeout) + "\">\r";
    szStoreMessage = szStoreMessage + "<SELECT name=\"timeout\" size=\"1\">\r";

    for(int i = 0; i < 8; i++){
      szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
      if(i == iTimeoutSelect){
      szStoreMessage = szStoreMessage + " selected>";
      }else{
      szStoreMessage = szStoreMessage + ">";
      }
      szStoreMessage = szStoreMessage + aszTimeout[i] + "\r";
      }

     szStoreMessage = szStoreMessage + "</SELECT><BR>\r";
     }

  //PROXYTEXT
   szStoreMessage = szStoreMessage + "<INPUT type=\"text\" size=\"40\" name=\"proxytext\" value=\"" + sc_HtmlEscape(szStoreProxy) + "\">\r";

  //PROXYUSE
    szStoreMessage = szStoreMessage + "<SELECT name=\"proxyuse\" size=\"1\">\r";

    for(int i = 0; i < 3; i++){
     szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
      if(i == iProxyMode){
      szStoreMessage = szStoreMessage + " selected>";
     }else{
      szStoreMessage = szStoreMessage + ">";
      }
      szStoreMessage = szStoreMessage + aszProxyUse[i] + "\r";
    }

    szStoreMessage = szStoreMessage + "</SELECT><BR>\r";

  //CASCADETEXT
  if(iCascadeNumber > 0){
    szStoreMessage = szStoreMessage + "<INPUT type=\"text\" size=\"40\" name=\"cascadetext\" value=\"" + sc_HtmlEscape(szStoreCascade) + "\">\r";

  //CASCADEMODE
    szStoreMessage = szStoreMessage + "<SELECT name=\"cascadeuse\" size=\"1\">\r";

    for(int i = 0; i < 3; i++){
     szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
      if(i == iCascadeMode){
      szStoreMessage = szStoreMessage + " selected>";
     }else{
      szStoreMessage = szStoreMessage + ">";
      }
      szStoreMessage = szStoreMessage + aszCascadeUse[i] + "\r";
    }

    szStoreMessage = szStoreMessage + "</SELECT><BR>\r";
  }

  //HEADERTEXT
  szStoreMessage = szStoreMessage + "<INPUT type=\"text\" size=\"40\" name=\"headertext\" value=\"" + sc_HtmlEscape(szStoreHeader) + "\">\r";

  //HEADERMODE
    szStoreMessage = szStoreMessage + "<SELECT name=\"header\" size=\"1\">\r";

    for(int i = 0; i < 2; i++){
     szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
      if(i == iHeaderMode){
      szStoreMessage = szStoreMessage + " selected>";
     }else{
      szStoreMessage = szStoreMessage + ">";
      }
      szStoreMessage = szStoreMessage + aszHeadMode[i] + "\r";
    }

    szStoreMessage = szStoreMessage + "</SELECT><BR>\r";

  //REFERERTEXT
  szStoreMessage = szStoreMessage + "<INPUT type=\"text\" size=\"40\" name=\"referertext\" value=\"" + sc_HtmlEscape(szStoreReferer) + "\">\r";

  //REFERERMODE
    szStoreMessage = szStoreMessage + "<SELECT name=\"referer\" size=\"1\">\r";

    for(int i = 0; i < 4; i++){
     szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
      if(i == iRefererMode){
      szStoreMessage = szStoreMessage + " selected>";
     }else{
      szStoreMessage = szStoreMessage + ">";
      }
      szStoreMessage = szStoreMessage + aszRefererMode[i] + "\r";
    }

    szStoreMessage = szStoreMessage + "</SELECT><BR>\r";

   if(bPasscutForm){
  //PASSCUTMODE
    szStoreMessage = szStoreMessage + "<SELECT name=\"passcut\" size=\"1\">\r";

    for(int i = 0; i < 2; i++){
     szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
     // Option 0 ("Send @ Through") is selected when bPasscutMode is true, which leaves user info
     // in URIs.
     if((bPasscutMode && i == 0) || (!bPasscutMode && i == 1)){
      szStoreMessage = szStoreMessage + " selected>";
     }else{
      szStoreMessage = szStoreMessage + ">";
      }
      szStoreMessage = szStoreMessage + aszPasscutMode[i] + "\r";
    }

    szStoreMessage = szStoreMessage + "</SELECT>\r";
   }

  //ENCODEMODE
    if(bTagcutForm){

        szStoreMessage = szStoreMessage + "<SELECT name=\"encode\" size=\"1\">\r";

  for(int i = 0; i < 4; i++){
      szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
    // Encode option 0 leaves bodies untouched; options 1 to 3 select charset aszEncodeType[option
    // - 1] for decoding and re-encoding text bodies.
    if(i == iEncodeSelect){
      szStoreMessage = szStoreMessage + " selected>";
      }else{
      szStoreMessage = szStoreMessage + ">";
    }
      szStoreMessage = szStoreMessage + aszEncodeMode[i] + "\r";
  }

  szStoreMessage = szStoreMessage + "</SELECT>\r";

    //TAGCUTNAME
      szStoreMessage = szStoreMessage + "<SELECT name=\"tagcut\" size=\"1\">\r";

  for(int i = 0; i < iTagcutNumber; i++){
      szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
    if(i == iTagcutSelect){
      szStoreMessage = szStoreMessage + " selected>";
      }else{
      szStoreMessage = szStoreMessage + ">";
    }
      szStoreMessage = szStoreMessage + aszTagcutName[i] + "\r";
  }

    szStoreMessage = szStoreMessage + "</SELECT>\r";
   }


   if(bGet2PostForm){
    //GET2POST
    szStoreMessage = szStoreMessage + "<SELECT name=\"get2post\" size=\"1\">\r";

    for(int i = 0; i < 2; i++){
      szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
     if((!bGet2PostMode && i == 0) || (bGet2PostMode && i == 1)){
      szStoreMessage = szStoreMessage + " selected>";
      }else{
      szStoreMessage = szStoreMessage + ">";
     }
      szStoreMessage = szStoreMessage + aszGet2PostMode[i] + "\r";
    }

    szStoreMessage = szStoreMessage + "</SELECT>\r";
   }


   if(bCookieForm){
  //COOKIEMODE
    szStoreMessage = szStoreMessage + "<SELECT name=\"cookie\" size=\"1\">\r";

    for(int i = 0; i < 2; i++){
     szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
     if((!bCookieMode && i == 0) || (bCookieMode && i == 1)){
      szStoreMessage = szStoreMessage + " selected>";
     }else{
      szStoreMessage = szStoreMessage + ">";
      }
      szStoreMessage = szStoreMessage + aszCookieMode[i] + "\r";
    }

    szStoreMessage = szStoreMessage + "</SELECT>\r";
   }

  //PROXYCONNECTION
    szStoreMessage = szStoreMessage + "<SELECT name=\"connection\" size=\"1\">\r";

    for(int i = 0; i < 4; i++){
     szStoreMessage = szStoreMessage + "<OPTION value=\"" + i + "\"";
      if(i == iConnectionMode){
      szStoreMessage = szStoreMessage + " selected>";
     }else{
      szStoreMessage = szStoreMessage + ">";
      }
      szStoreMessage = szStoreMessage + aszConnectionMode[i] + "\r";
    }

    szStoreMessage = szStoreMessage + "</SELECT><BR>\r";

  szStoreMessage = szStoreMessage + "<INPUT type=\"submit\" value=\"Set\"><INPUT type=\"reset\" value=\"Reset\"></FORM><P>\r";
  szStoreMessage = szStoreMessage + "<FORM action=\"http://localsetting/\" method=\"get\">\r";
  szStoreMessage = szStoreMessage + "<INPUT type=\"hidden\" name=\"lilith\" value=\"stop\">\r";
  szStoreMessage = szStoreMessage + "<INPUT type=\"hidden\" name=\"token\" value=\"" + szLocalToken + "\">\r";
  szStoreMessage = szStoreMessage + "<INPUT type=\"submit\" value=\"Lilith Stop\"></FORM>\r";


  szStoreMessage = szStoreMessage + "<HR><ADDRESS>Generated by Java Local Proxy Server(<A href=\"http://proxy-home.example/\">Lilith/0.1.0.106-RELEASE</A>)</ADDRESS></BODY></HTML>";

  try {
    // The whole page is written in one call and flushed; write errors are ignored.
    clientOut.writeBytes(szStoreMessage);
	clientOut.flush();
  }
  catch (Exception e) {return;}

  }

  /**
   * Reads client header lines until a blank line, or a line with no ':' after its first character.
   * Content*, Host and Authorization lines pass through as they are; Content* lines do so only
   * without Get2Post. Other lines are matched by name, ignoring case, against the selected header
   * set. A matched entry replaces the client line, except that an entry containing ":-" keeps the
   * client line. Unmatched lines are dropped, except Cookie and Proxy-Connection.
   */
  private JProxyHeader sc_GetAndSendHeader(DataInputStream clientIn,DataOutputStream out) {
    String line="";
    JProxyHeader myheader=null;
    JProxyHeader my2header = null;
    // Marks set entries that matched a client header, so the pass after the blank line does not
    // add them a second time.
    boolean[] abHeaderDone = new boolean[iHeaderMax];
    boolean bProxyEntryConnection = false;
    boolean bEntryCookie = false;

    for(int i=0; i<iHeaderMax; i++){
      abHeaderDone[i] = false;
    }

    // Log only; the false flag means nothing is written upstream.
    sc_WriteHeader(szProxyStatus + " -> " + szDestinationUri ,out,false);

try {
  // Get2Post headers go first; the Content-length value is the character count of the query moved
  // into the body.
  if(bGet2PostEnable && !szGetQuery.equals("")){
      sc_WriteHeader("Content-type: application/x-www-form-urlencoded\r\nContent-length: " + iLengthQuery,out,true);
    }

 do {

 line=clientIn.readLine();
    // A blank line has no ':' (index -1), so it ends the loop as well.
    if (line.indexOf(":") < 1){
      break;
    }

    // Captured before the line is forwarded so runEx can copy exactly that many body bytes.
    if (line.toUpperCase().startsWith("CONTENT-LENGTH")) {
        myheader = new JProxyHeader(line);
        }
    if(line.toUpperCase().startsWith("CONTENT") && !bGet2PostEnable){
      sc_WriteHeader(line,out,true);
      continue;
    }else if(line.toUpperCase().startsWith("HOST") || line.toUpperCase().startsWith("AUTHORIZATION")){
      sc_WriteHeader(line,out,true);
      continue;
    }

    my2header = new JProxyHeader(line);

  for(int i = 0;i < iHeaderMax; i++){
  try{
   boolean bEntry = false;
   String szHeaderTemp = aszHeaderValue[iHeaderSelect][i];
   JProxyHeader my3header = new JProxyHeader(szHeaderTemp);

    if(my2header.sc_GetName().toUpperCase().equals(my3header.sc_GetName().toUpperCase())){

    abHeaderDone[i] = true;

    if(my2header.sc_GetName().toUpperCase().startsWith("REFERER")){
     bEntry = true;
      // Referer modes: 3 drops it, 2 sends this request's own target URI, 1 sends the typed
      // referer when bNoneGUI is true, and 0 sends the set entry, or the client value when the
      // entry has ":-".
      if(iRefererMode != 3){
        if(iRefererMode == 2){
          sc_WriteHeader("Referer: " + szDestinationUri,out,true);
          }else if(iRefererMode == 1){
            //REFERER
             if(bNoneGUI)sc_WriteHeader("Referer: " + szStoreReferer,out,true);
          }else if(iRefererMode == 0){
            if(szHeaderTemp.trim().indexOf(":-") < 1)sc_WriteHeader(szHeaderTemp,out,true);
            else sc_WriteHeader(line,out,true);}
      }
   }else if(my2header.sc_GetName().toUpperCase().startsWith("COOKIE")){
     bEntry = true;
     // A Cookie set entry without ":-" replaces the client cookie; with ":-" the client cookie
     // passes when the cookie form is off or cookie mode is on.
     if(!bEntryCookie){
        if(szHeaderTemp.trim().indexOf(":-") < 1)sc_WriteHeader(szHeaderTemp,out,true);
         else if(!bCookieForm)sc_WriteHeader(line,out,true);
          else if (bCookieMode)sc_WriteHeader(line,out,true);
     }

   }else if(my2header.sc_GetName().toUpperCase().startsWith("USER-AGENT")){
    bEntry = true;
      // indexOf below 1 means absent or at position 0. "User-Agent: <RANDOM>" finds it at 12, so a
      // random agent is sent instead.
      if(szHeaderTemp.trim().toUpperCase().indexOf("<RANDOM>") < 1){
        if(szHeaderTemp.trim().indexOf(":-") < 1)sc_WriteHeader(szHeaderTemp,out,true);
        else sc_WriteHeader(line,out,true);
    }else{
     sc_WriteHeader("User-Agent: " + aszUserAgent[(int)(Math.random() * iAgentNumber)],out,true);
    }
   }

   if(!bEntry){
      if(szHeaderTemp.trim().indexOf(":-") < 1)sc_WriteHeader(szHeaderTemp,out,true);
      else {sc_WriteHeader(line,out,true);}
   }
 }else{
   // A client Cookie with no matching entry is forwarded at most once per request, and only in
   // cookie mode; with an empty header set this branch is never reached.
   if(my2header.sc_GetName().toUpperCase().startsWith("COOKIE")){
   if(bCookieMode){
     if(!bEntryCookie){
        bEntryCookie = true;
        sc_WriteHeader(line,out,true);
      }
    }
  }
 }

   // Only the first Proxy-Connection line counts. Mode 0 sends "Connection: Keep-Alive", 1
   // forwards it as it is, 2 drops it, and 3 sends "Proxy-Connection: Keep-Alive".
   if(my2header.sc_GetName().toUpperCase().startsWith("PROXY-CONNECTION") && !bProxyEntryConnection){
     bProxyEntryConnection = true;
     if(iConnectionMode == 0){
       sc_WriteHeader("Connection: Keep-Alive",out,true);
     }else if(iConnectionMode == 1){
        sc_WriteHeader(line,out,true);
     }else if(iConnectionMode == 2){
     }else{
        sc_WriteHeader("Proxy-Connection: Keep-Alive",out,true);
     }
   }

 } catch(Throwable th){} //handle any errors
}
  }while(!line.equals(""));

      sc_WriteHeader("---",out,false);

   // Adds set entries that no client header matched, skipping empty ones and those with ":-";
   // Referer entries follow the same referer modes as above.
   for(int i = 0;i < iHeaderMax; i++){
  try{
    if(!abHeaderDone[i]){
      String szTempHeader = aszHeaderValue[iHeaderSelect][i];
      if(!szTempHeader.equals("")){
      //REFERER
      if(szTempHeader.toUpperCase().startsWith("REFERER")){
          if(iRefererMode != 3){
            if(iRefererMode == 2){
              sc_WriteHeader("Referer: " + szDestinationUri,out,true);
            }else if(iRefererMode == 1){
              //REFERER
              if(bNoneGUI)sc_WriteHeader("Referer: " + szStoreReferer,out,true);
           }else if(iRefererMode == 0){
            if(szTempHeader.trim().indexOf(":-") < 1)sc_WriteHeader(szTempHeader,out,true);
           }
         }
       }else{
        if(szTempHeader.trim().indexOf(":-") < 1)sc_WriteHeader(szTempHeader,out,true);
      }
     }
    }
  }catch(Throwable th){} //handle any errors

    }

   // The typed extra header is sent only in header mode 1 and only when bNoneGUI is true.
   if(iHeaderMode == 1 && bNoneGUI){
     sc_WriteHeader(szStoreHeader,out,true);
    }

    if(!szDependUriHeader.equals(""))sc_WriteHeader(szDependUriHeader,out,true);
    // With no Proxy-Connection from the client, mode 0 adds "Connection: Keep-Alive" and mode 2
    // adds "Proxy-Connection: Keep-Alive"; modes 1 and 3 add nothing.
    if(!bProxyEntryConnection){
     if(iConnectionMode == 0){
        sc_WriteHeader("Connection: Keep-Alive",out,true);
     }else if(iConnectionMode == 2){
        sc_WriteHeader("Proxy-Connection: Keep-Alive",out,true);
     }
    }

      // The empty line ends the header block; the Get2Post body, if any, follows it directly.
      out.writeBytes("\r\n");

    if(bGet2PostEnable && !szGetQuery.equals("")){
      sc_WriteHeader(szGetQuery,out,true);
   }

  sc_WriteHeader("---Send Data End---" + szLineSeparator,out,false);
  return(myheader);
} catch (IOException e) {}
// Also reached after a write error, returning whatever Content-Length header had been read so far.
return(myheader);
}



/**
 * Form decoding: '+' becomes a space and "%XY" becomes the single char with hex value XY, so
 * "a%2Fb+c" gives "a/b c". Each escape gives one char, so a multi-byte sequence turns into several
 * chars rather than one.
 */
private String sc_UriDecoder(String _url){

  int iUri = 0;
  String szUriTemp = "";

    while(iUri < _url.length()){
     int iDegit = _url.charAt(iUri);

     if(iDegit == 43){
       szUriTemp += " ";
     }else if(iDegit != 37){
      szUriTemp += (char)iDegit;
     }else{
      iUri++;
      iDegit = Character.digit(_url.charAt(iUri),16);
      iUri++;
      iDegit = iDegit * 16 + Character.digit(_url.charAt(iUri),16);
      szUriTemp += (char)iDegit;
     }
       iUri++;
    }

  return(szUriTemp);
 }





/**
 * howmuch -1 is response mode: forward the header lines, then rewrite or copy the body until end
 * of stream. A positive count copies exactly that many bytes, and 0 copies nothing because eof
 * starts true.
 */
private void sc_StreamCopyBytes(DataInputStream in,DataOutputStream out,int howmuch) {
boolean eof=(howmuch == 0), lim=(howmuch > -1);

if(howmuch == -1){
  boolean bHitByteEncode = false;
  String szStoreMessage = "";
  String strTemp = "";

  // forward the response headers, then optionally rewrite a text body
  try{
    // Header lines are read up to the first empty line; any "Content-Type: text/" line marks the
    // body as text for rewriting.
    while ((strTemp = sc_ReadLine(in)) != null){
      szStoreMessage = szStoreMessage + strTemp;
      if(strTemp.toLowerCase().startsWith("content-type: text/"))bHitByteEncode = true;
      if(strTemp.equals("\r\n") || strTemp.equals("\r") || strTemp.equals("\n"))break;
     }
    // A Location header pointing to a file: URI sends a 403 page in place of the upstream headers,
    // and the body is not copied.
    if(szStoreMessage.toLowerCase().indexOf("location: file:") > 0){sc_ReplyInvalid(out,"403 Forbidden","Access to file:// is not permitted.");return;}
    out.write(szStoreMessage.getBytes());
    out.flush();
   // Rewriting needs a nonzero encode option and a text type; the body is read to end of stream,
   // decoded, edited by each tag-cut entry in order, then re-encoded and sent. Otherwise control
   // falls through to the raw copy below.
   if(iEncodeSelect != 0 && bHitByteEncode){
     try{
     byte[] byResult = sc_ReadWhole(in);
     String szBody = new String(byResult,aszEncodeType[iEncodeSelect - 1]);
     for(int i = 0; i < iTagcutMax; i++){
       try{
       String szTagTemp = aszTagcutValue[iTagcutSelect][i];
       if(!szTagTemp.equals("")){
        //EXCEPT FILE
        if(szTagTemp.startsWith("concon")){
          szBody = sc_TagReplace(szBody,"file://","file_unavailable://");

         } else if(szTagTemp.startsWith("<")){
          // An entry like "<script" turns each match into "<! script".
          String szTagBody = szTagTemp.substring(1,szTagTemp.length());
          szBody = sc_TagReplace(szBody,szTagTemp,"<! " + szTagBody);
         } else{
          // Any other entry gets "!" in front, so "onload" becomes "!onload".
          szBody = sc_TagReplace(szBody,szTagTemp,"!" + szTagTemp);}       //Tag replace
       }
       }catch(Throwable th){} //handle any errors
     }
     out.write(szBody.getBytes(aszEncodeType[iEncodeSelect - 1]));
 	 out.flush();
 	 return;
 	 }catch(UnsupportedEncodingException w){return;}
  }
  }catch(IOException e){}
}

int total=0;
byte[] buffer=new byte[4096];
String szFirstToken = "";
String szSecondToken = "";

while (!eof) {

  try{
    int received;

    received=in.read(buffer);

    // End of stream (-1) ends the loop; with a byte limit, the loop also ends once the running
    // total reaches howmuch.
    if(received == -1) eof=true;
    total+=received;
    if(lim && total >= howmuch) eof=true;


      if(received > 0) {
        // Only the first chunk is tokenized, taking its first two space-separated words.
        if(szFirstToken.equals("")){
            szFirstToken = new String(buffer);
            StringTokenizer stReplyTemp = new StringTokenizer(szFirstToken," ");
            if(stReplyTemp.hasMoreTokens())szFirstToken = stReplyTemp.nextToken().trim();
            if(stReplyTemp.hasMoreTokens())szSecondToken = stReplyTemp.nextToken().trim();
         }

        out.write(buffer,0,received);
        out.flush();
      }
  } catch(IOException e) {
        // An exception whose text contains "InterruptedIOException" sends 408 with the seconds
        // elapsed since lNowSec; any other read or write error ends the copy.
        if(e.toString().indexOf("InterruptedIOException") > 0){
           Date DateNowLocal = new Date();
           long lNowSecTemp = DateNowLocal.getTime();
           int iSecLocal = ((int)lNowSecTemp - (int)lNowSec)/1000;
           sc_ReplyInvalid(out,"408 Request Timeout",iSecLocal + " sec. has passed. Timeout is " + iTimeout + " sec.");

           return;          //FOR(!eof)STOP
         } else {eof=true;}

  }

} // End of while (!eof)

} // End of sc_StreamCopyBytes


/**
 * Writes the line with CRLF only when bWrite is true, and echoes it to the console unless
 * bAnalyzeForm is set; write errors are ignored.
 */
private void sc_WriteHeader(String szHeaderLocal,DataOutputStream out,boolean bWrite){

  try{
  if(bWrite)out.writeBytes(szHeaderLocal + "\r\n");
  }catch (IOException e){}
  if(!bAnalyzeForm)System.out.println(szHeaderLocal);

                            }

/**
 * Splits the query on "&", then each pair on "=", decodes the value, and stores it in the static
 * field named, ignoring case. A pair with no value, such as "time=", has one token and is skipped,
 * so a text field cannot be set to empty this way. The first exception, a non-number or an index
 * past the end of an array, stops parsing and replies 400; pairs applied earlier stay in effect.
 */
private void sc_LocalSettingAnalyze(String szGetQueryLocal,DataOutputStream out){

  boolean bError = false;

  String szStoreMessageLSTemp = "";

  StringTokenizer stLSToken = new StringTokenizer(szGetQueryLocal,"&");

  while(stLSToken.hasMoreTokens()){
    StringTokenizer stLSTokenTemp = new StringTokenizer(stLSToken.nextToken(),"=");
    if(stLSTokenTemp.hasMoreTokens()){
      String szNameLocal = stLSTokenTemp.nextToken();
      if(stLSTokenTemp.hasMoreTokens()){
        String szValueLocal = stLSTokenTemp.nextToken();
        szValueLocal = sc_UriDecoder(szValueLocal);


     try{
      // Writes a short page and then calls System.exit(0), which ends the whole process and every
      // other session with it.
      if(szNameLocal.toLowerCase().equals("lilith") && szValueLocal.toLowerCase().equals("stop")){

        String szStoreMessageLSTemp2 = "HTTP/1.0 200 OK\r\n\r\n";
        szStoreMessageLSTemp2 = szStoreMessageLSTemp2 + "<HTML><HEAD><TITLE>- Local Setting for Lilith -</TITLE></HEAD><BODY>";
        szStoreMessageLSTemp2 = szStoreMessageLSTemp2 + "Lilith Stopped.<BR><HR><ADDRESS>Generated by Java Local Proxy Server(<A href=\"http://proxy-home.example/\">Lilith/0.1.0.106-RELEASE</A>)</ADDRESS></BODY></HTML>";
         try {
             out.writeBytes(szStoreMessageLSTemp2);
             out.flush();
           }
         catch (Exception e) {}

        System.out.println("--- Lilith Stopped ---");
        System.exit(0);



      }else if(szNameLocal.toLowerCase().equals("proxy")){
        // The label lookup after each numeric setting throws for an out-of-range index, which
        // turns the reply into 400.
        iProxySelect = Integer.parseInt(szValueLocal);
        szStoreMessageLSTemp += "Proxy : " + aszProxyUri[iProxySelect] + "<BR>";

      } else if(szNameLocal.toLowerCase().equals("cascade")){
        iCascadeSelect = Integer.parseInt(szValueLocal);
        szStoreMessageLSTemp += "Cascade: " + aszCascadeUri[iCascadeSelect] + "<BR>";
      } else if(szNameLocal.toLowerCase().equals("headset")){
        iHeaderSelect = Integer.parseInt(szValueLocal);
        szStoreMessageLSTemp += "Header: " + aszHeaderName[iHeaderSelect] + "<BR>";

      } else if(szNameLocal.toLowerCase().equals("dependuri")){
        iDependUriSelect = Integer.parseInt(szValueLocal);
        // No line break is added here; the "depend" pair adds " : ON" or " : OFF" to finish this
        // summary line.
        szStoreMessageLSTemp += "Depend Uri: " + aszDependUriName[iDependUriSelect];

      } else if(szNameLocal.toLowerCase().equals("depend")){
        // Only "0" turns the rules on; any other value turns them off.
        if(szValueLocal.equals("0")){
         bDependUriMode = true;
         szStoreMessageLSTemp += " : ON<BR>";
        }else{
         bDependUriMode = false;
         szStoreMessageLSTemp += " : OFF<BR>";
        }

      } else if(szNameLocal.toLowerCase().equals("time")){
        // Stored as typed; it is parsed only when a request uses the manual timeout.
        szStoreTimeout = szValueLocal;
        szStoreMessageLSTemp += "Manual Timeout: " + sc_HtmlEscape(szStoreTimeout) + "<BR>";

      } else if(szNameLocal.toLowerCase().equals("timeout")){
        iTimeoutSelect = Integer.parseInt(szValueLocal);
        szStoreMessageLSTemp += "Timeout: " + aszTimeout[iTimeoutSelect] + "<BR>";

      } else if(szNameLocal.toLowerCase().equals("proxytext")){
        szStoreProxy = szValueLocal;
        szStoreMessageLSTemp += "ProxyText: " + sc_HtmlEscape(szStoreProxy) + "<BR>";
      } else if(szNameLocal.toLowerCase().equals("proxyuse")){
        iProxyMode = Integer.parseInt(szValueLocal);
        szStoreMessageLSTemp += aszProxyUse[iProxyMode] + "<BR>";

      }else if(szNameLocal.toLowerCase().equals("cascadetext")){
        szStoreCascade = szValueLocal;
        szStoreMessageLSTemp += "Cascadetext: " + sc_HtmlEscape(szStoreCascade) + "<BR>";
      } else if(szNameLocal.toLowerCase().equals("cascadeuse")){
        // Unlike the other modes, this setting adds nothing to the summary.
        iCascadeMode = Integer.parseInt(szValueLocal);

      } else if(szNameLocal.toLowerCase().equals("headertext")){
        szStoreHeader = szValueLocal;
        szStoreMessageLSTemp += "HeaderText: " + sc_HtmlEscape(szStoreHeader) + "<BR>";
      } else if(szNameLocal.toLowerCase().equals("header")){
        iHeaderMode = Integer.parseInt(szValueLocal);
        szStoreMessageLSTemp += aszHeadMode[iHeaderMode] + "<BR>";

      }else if(szNameLocal.toLowerCase().equals("referertext")){
        szStoreReferer = szValueLocal;
        szStoreMessageLSTemp += "RefererText: " + sc_HtmlEscape(szStoreReferer) + "<BR>";
      } else if(szNameLocal.toLowerCase().equals("referer")){
        iRefererMode = Integer.parseInt(szValueLocal);
        szStoreMessageLSTemp += aszRefererMode[iRefererMode] + "<BR>";

      }else if(szNameLocal.toLowerCase().equals("passcut")){
       if(szValueLocal.equals("0")){
        bPasscutMode = true;
        szStoreMessageLSTemp += aszPasscutMode[0] + "<BR>";
       }else{
        bPasscutMode = false;
        szStoreMessageLSTemp += aszPasscutMode[1] + "<BR>";
      }


      } else if(szNameLocal.toLowerCase().equals("encode")){
        iEncodeSelect = Integer.parseInt(szValueLocal);
        szStoreMessageLSTemp += aszEncodeMode[iEncodeSelect];
      } else if(szNameLocal.toLowerCase().equals("tagcut")){
        iTagcutSelect = Integer.parseInt(szValueLocal);
        szStoreMessageLSTemp += " : " + aszTagcutName[iTagcutSelect] + "<BR>";
      } else if(szNameLocal.toLowerCase().equals("get2post")){
        if(szValueLocal.equals("0")){
         bGet2PostMode = false;
         szStoreMessageLSTemp += aszGet2PostMode[0] + "<BR>";
        }else{
         bGet2PostMode = true;
         szStoreMessageLSTemp += aszGet2PostMode[1] + "<BR>";
        }

      } else if(szNameLocal.toLowerCase().equals("cookie")){
       if(szValueLocal.equals("0")){
         bCookieMode = false;
         szStoreMessageLSTemp += aszCookieMode[0] + "<BR>";
        }else{
         bCookieMode = true;
         szStoreMessageLSTemp += aszCookieMode[1] + "<BR>";
        }
      } else if(szNameLocal.toLowerCase().equals("connection")){
        iConnectionMode = Integer.parseInt(szValueLocal);
        szStoreMessageLSTemp += aszConnectionMode[iConnectionMode] + "<BR>";
      }

      }catch(Exception e){
            bError = true;
            break;
            }
     }
    }

  }

  // The summary lists each applied setting, with typed texts escaped.
  if(bError){
    sc_ReplyInvalid(out,"400 Bad request","Setting is incorrect.");
  }else{
    String szStoreMessageLSTemp2 = "HTTP/1.0 200 OK\r\n\r\n";
    szStoreMessageLSTemp2 = szStoreMessageLSTemp2 + "<HTML><HEAD><TITLE>- Local Setting for Lilith -</TITLE></HEAD><BODY>";
    szStoreMessageLSTemp2 = szStoreMessageLSTemp2 + szStoreMessageLSTemp + "<BR>Setting Completed.<BR><HR><ADDRESS>Generated by Java Local Proxy Server(<A href=\"http://proxy-home.example/\">Lilith/0.1.0.106-RELEASE</A>)</ADDRESS></BODY></HTML>";

   try {
     out.writeBytes(szStoreMessageLSTemp2);
     out.flush();
   }
   catch (Exception e) {}
  }
}




/**
 * Closes the client socket whatever runEx did; the closing also marks the end of HTTP/1.0 replies
 * sent without Content-Length.
 */
public void run(){
runEx();
try {this.sClntSock.close();} catch (Exception e) {}
this.sClntSock = null;
}

/**
 * Sends an HTTP/1.0 status line, an empty line and a small page; only the body text is escaped,
 * and write errors are ignored.
 */
private void sc_ReplyInvalid(DataOutputStream clientOut,String messgHead,String messgBody) {
String messgWhole = "HTTP/1.0 " + messgHead + "\r\n\r\n";
messgWhole = messgWhole + "<HTML><HEAD><TITLE>- Problem Report by JProxyServer -</TITLE></HEAD><BODY>";
messgWhole = messgWhole + "<H1>" + messgHead + "</H1>" + sc_HtmlEscape(messgBody) ;
messgWhole = messgWhole + "<BR><HR>Generated by JProxyServer</BODY></HTML>";

try {
clientOut.writeBytes(messgWhole);
clientOut.flush();
} // end try
catch (Exception e) {} // end catch
} // End of sc_ReplyInvalid

// escapes text placed into the generated HTML pages
private String sc_HtmlEscape(String szText){
  // String.valueOf turns a null argument into "null" instead of throwing.
  String szSource = String.valueOf(szText);
  StringBuffer sbEscaped = new StringBuffer();
  for(int i = 0; i < szSource.length(); i++){
    char c = szSource.charAt(i);
    if(c == '&')sbEscaped.append("&amp;");
    else if(c == '<')sbEscaped.append("&lt;");
    else if(c == '>')sbEscaped.append("&gt;");
    else if(c == '"')sbEscaped.append("&quot;");
    else sbEscaped.append(c);
  }
  return sbEscaped.toString();
}

private String sc_AddHTTP(String _url){
   if(_url.indexOf("://") == -1)_url = "http://" + _url;
return _url;
} // End of sc_AddHTTP


/**
 * Reads to end of stream, building a new array of the running total for each chunk and copying the
 * old bytes in front of the new ones. After 4096 and then 100 bytes the result holds 4196 bytes.
 * On an exception it returns whatever was read before it.
 */
private byte[] sc_ReadWhole(DataInputStream in){
  boolean eof=false;
  int total=0;
  byte[] buffer=new byte[4096];
  byte[] byBigBuffer = new byte[0];
  byte[] byBigBufferTemp = new byte[0];

  try {
    while (!eof) {
      int received;
      if((received=in.read(buffer)) >= 0) {
        total+=received;
        byBigBuffer = new byte[total];
        for(int t = 0;t < byBigBufferTemp.length;t++){
          byBigBuffer[t] = byBigBufferTemp[t];
        }
        for(int s = 0;s < received;s++){
          byBigBuffer[s + byBigBufferTemp.length] = buffer[s];
        }
        byBigBufferTemp = byBigBuffer;
        } else {
          eof=true;
      }
    }
  }catch(Exception e){}
return(byBigBuffer);
} // End of sc_ReadWhole



} // End of JProxySession
