/*
 * Starts a local proxy listener. It reads JProxy.txt into tables of proxy entries and header lines
 * and copies them into static arrays on JProxySession. It can then show the control window, and it
 * starts a thread that accepts connections on iLilithPort and gives each socket to a new
 * JProxySession thread. The configuration is loaded before the window is built because
 * sc_FrameShow fills its list from JProxySession.aszProxyUri. The loader and the window share
 * state only through JProxySession's static fields.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class JProxy extends Thread { // メインクラス

	static int iLilithPort = 8080; // ポート8080を使う

	/**
	 * Both tables are static and are only appended to, so a second block of the same kind adds to
	 * the earlier entries and rebuilds the arrays from all of them.
	 */
	static Vector aszProxyTable  = new Vector();
	static Vector aszHeaderTable  = new Vector();

	/**
	 * Stores each trimmed line until one that is exactly "}", skipping blank lines and lines
	 * starting with '#'. Any exception ends the loop and is only printed, and the lines already
	 * added stay in the table.
	 */
	static void sc_ReadLines(BufferedReader o_BufferedReader, Vector aszTable)
	{
		String szLine;

		try {
			while(true){
				szLine = o_BufferedReader.readLine().trim();
				if( szLine.equals("}")) break;
				if(szLine.equals("") || szLine.startsWith("#")) continue;
				aszTable.addElement( szLine );
			}
		}
		catch( Exception e ) {
			System.err.println( "Exception : " + e );
		}
	}

	// JProxyの開始
	public static void main(String[] args) {

		JProxy oJProxy = new JProxy();

		// Only a first argument equal to "-nogui", in any case, suppresses the window.
		if( args.length > 0 && args[0].equalsIgnoreCase("-nogui") ) JProxySession.bNoneGUI = true;

		sc_FileLoader();

		if( !JProxySession.bNoneGUI ){
			JProxyFrame oFrame = new JProxyFrame();
			oFrame.sc_FrameShow();
		}

		// start() runs run() on a new thread, so main returns while that thread keeps accepting
		// connections.
		oJProxy.start();
	}

/////////////////////////////////////////////////////////////////////////////////////////////////////
////////                  JProxyの設定ファイル読み込み
/////////////////////////////////////////////////////////////////////////////////////////////////////
	public static boolean sc_FileLoader()
	{
		BufferedReader	o_BufferedReader;	// ファイルリード用ストリーム
		String szLine;

		boolean bReturn = true;

		try{
			o_BufferedReader = new BufferedReader( new FileReader( "JProxy.txt" ) );

			// Scanning stops at a line that is exactly "JProxy". Block openers are matched by
			// prefix without regard to case.
			while(true){
				szLine = o_BufferedReader.readLine().trim();

				if( szLine.equals("JProxy")) break;
				if(szLine.equals("") || szLine.startsWith("#")) continue;

				if( szLine.toUpperCase().startsWith("PROXY {") ){
					sc_ReadLines( o_BufferedReader, aszProxyTable );
					// With bRandProxyForm set, slot 0 holds "Random Proxy" and the configured
					// entries shift up by one; for example, three entries give iProxyNumber 4.
					if( !JProxySession.bRandProxyForm ){
						JProxySession.iProxyNumber = aszProxyTable.size();
						JProxySession.aszProxyUri = new String[JProxySession.iProxyNumber];
						for(int i = 0; i < aszProxyTable.size(); i ++){
							JProxySession.aszProxyUri[i] = new String((String)aszProxyTable.elementAt(i));
						}
					} else{
						JProxySession.iProxyNumber = aszProxyTable.size() + 1;
						JProxySession.aszProxyUri = new String[JProxySession.iProxyNumber];
						JProxySession.aszProxyUri[0] = "Random Proxy";
						for(int i = 0; i < aszProxyTable.size(); i ++){
							JProxySession.aszProxyUri[i + 1] = new String((String)aszProxyTable.elementAt(i));
						}
					}
				} else if( szLine.toUpperCase().startsWith("HEADER {") ){
					sc_ReadLines( o_BufferedReader, aszHeaderTable );

					// The first pass only sizes the arrays: '@' starts a header and '$' closes its
					// value list. iHeaderMax keeps the largest count and is never reset here; for
					// example, "@A", "x", "y", "$" gives one header, iHeaderMax 2 and a [1][3]
					// value array.
					int iHeaderCount = 0;
					int iValueCount = 0;
					for(int i = 0; i < aszHeaderTable.size(); i ++){
						String szData = new String((String)aszHeaderTable.elementAt(i));
						if(szData.compareTo("") != 0 && szData.charAt(0) != '#'){
							if(szData.charAt(0) == '@') iHeaderCount ++;
							else if(szData.charAt(0) == '$') {
								if(JProxySession.iHeaderMax < iValueCount) JProxySession.iHeaderMax = iValueCount;
								iValueCount = 0;
							} else iValueCount ++;
						}
					}
					JProxySession.iHeaderNumber = iHeaderCount;
					JProxySession.aszHeaderName  = new String[iHeaderCount];
					// The extra column holds the empty string that the second pass writes at each
					// '$'.
					JProxySession.aszHeaderValue = new String[iHeaderCount][JProxySession.iHeaderMax+1];

					// The second pass fills the arrays. At each '$' it stores "" after the values
					// and then moves on to the next header.
					iHeaderCount = 0;
					iValueCount = 0;
					for(int i = 0; i < aszHeaderTable.size(); i ++){
						String szData = new String((String)aszHeaderTable.elementAt(i));
						if(szData.compareTo("") != 0 && szData.charAt(0) != '#'){
							if(szData.charAt(0) == '@') JProxySession.aszHeaderName[iHeaderCount] = new String( szData.substring(1));
							else if(szData.charAt(0) == '$') {
								JProxySession.aszHeaderValue[iHeaderCount][iValueCount] = new String( "");
								iHeaderCount ++;
								iValueCount = 0;
							} else {
								JProxySession.aszHeaderValue[iHeaderCount][iValueCount] = szData;
								iValueCount ++;
							}
						}
					}
				}
			 }
			 o_BufferedReader.close();
		 } catch( IOException e ) {
			 bReturn = false;
		 }

		return bReturn;
	}

	/**
	 * If binding the port fails, the error is printed and this thread ends. A failure in accept or
	 * in building a session ends the loop.
	 */
	public void run(){

		Socket socket = null;
		ServerSocket server = null;
		/* クライアントからの接続要求待ち */
		try{
			server = new ServerSocket(iLilithPort);
		}catch(Exception e){
			System.out.println(e);
			return;
		}
		while(true){
			JProxySession session = null;
			try{

				/* サーバーソケットがクライアントからの接続要求を受け入れる */
				socket = server.accept();
			}catch(Exception e){
				System.out.println(e);
				break;
			}
			try{

				/* スレッド実行 */
				session = new JProxySession(socket);
			}catch(Exception e){
				break;
			}
			session.start();
		}
	}
}
