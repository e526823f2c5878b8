/*
 * Shows a control window whose widgets write session-wide settings into static JProxySession
 * fields. The checkboxes set iProxyMode and iConnectionMode, and the proxy list sets iProxySelect
 * through the older handleEvent path. The constructor sets iProxyMode 0 and iConnectionMode 2 to
 * match the initial checkbox states. sc_FrameShow must run after the configuration is loaded
 * because it copies aszProxyUri into the list.
 */
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** 操作ウィンドウ表示と各種の選択時動作をする */

class JProxyFrame extends Frame implements ItemListener
{
	/**
	 * Static, and assigned anew by each constructed frame.
	 */
	static Choice oProxyChoice;
	Checkbox cSelectProxyMode	= null;
	Checkbox cProxyOn 			= null;
	Checkbox cKeepAlive 		= null;

	public JProxyFrame()
	{
		super( "JProxyServer Port : " + JProxy.iLilithPort );

		JProxySession.iProxyMode = 0;

		GridLayout gridLayout;

		addNotify();

		setResizable(true);

		Font fDialog = new Font ("System", Font.PLAIN, 12);

		this.setFont( fDialog );
		this.setBackground( Color.lightGray );
		this.setForeground( Color.black );

		gridLayout = new GridLayout( 3, 1 );
		gridLayout.setVgap(0);

		this.setLayout( gridLayout );

		oProxyChoice = new Choice();
		oProxyChoice.setEnabled(false);

		this.add( oProxyChoice );

		cSelectProxyMode = new Checkbox( "プロキシサーバー選択" );
		this.add( cSelectProxyMode );
		cSelectProxyMode.addItemListener(this);

		Panel panel=new Panel();
		panel.setLayout(new GridLayout(1,2));

		cProxyOn = new Checkbox( "プロキシ有効" );
		panel.add( cProxyOn );
		cProxyOn.addItemListener( this );
		cProxyOn.setState( true );

		cKeepAlive = new Checkbox( "Keep-Alive有効" );
		panel.add( cKeepAlive );
		cKeepAlive.addItemListener( this );
		cKeepAlive.setState( false );

		this.add( panel );

		// Matches the initial checkboxes: proxy on and keep-alive off give mode 2.
		JProxySession.iConnectionMode = 2;

		this.setLocation( 30, 30 );
	}

	/**
	 * iConnectionMode becomes 0 with the proxy off, 1 with keep-alive on, and 2 otherwise. Turning
	 * on proxy selection disables the keep-alive box but leaves iConnectionMode as it was.
	 */
	public void itemStateChanged(ItemEvent e){
		if( e.getItemSelectable() == cSelectProxyMode ){
			if( ((Checkbox)e.getItemSelectable()).getState() ) {
				JProxySession.iProxyMode = 1;
				oProxyChoice.setEnabled(true);
				cKeepAlive.setEnabled(false);
			} else {
				JProxySession.iProxyMode = 0;
				oProxyChoice.setEnabled(false);
				cKeepAlive.setEnabled(true);
			}
		}
		if( e.getItemSelectable() == cProxyOn ){
			if( ((Checkbox)e.getItemSelectable()).getState() ) {
				JProxySession.iConnectionMode = cKeepAlive.getState() ? 1 : 2;
				cKeepAlive.setEnabled(true);
				cSelectProxyMode.setEnabled(true);
			} else {
				JProxySession.iConnectionMode = 0;
				JProxySession.iProxyMode = 0;
				oProxyChoice.setEnabled(false);
				// In AWT, setState does not fire an ItemEvent, so iProxyMode is cleared explicitly
				// above.
				cSelectProxyMode.setState(false);
				cSelectProxyMode.setEnabled(false);
				cKeepAlive.setEnabled(false);
			}
		}
		if( e.getItemSelectable() == cKeepAlive ){
			if( ((Checkbox)e.getItemSelectable()).getState() ) {
				JProxySession.iConnectionMode = 1;
			} else {
				JProxySession.iConnectionMode = 2;
			}
		}
	}

	public void sc_FrameShow() {
		//リストを追加する
		for( int i = 0; i < JProxySession.iProxyNumber; i ++ ) {
			oProxyChoice.addItem( JProxySession.aszProxyUri[i] );
		}

		pack();
		setVisible( true );
	}

	/**
	 * A Choice selection arrives here as an ACTION_EVENT. When the random form is used, index 0 is
	 * "Random Proxy". Closing the window exits the whole process, which also stops the listener
	 * thread.
	 */
	public boolean handleEvent(Event e)
	{
		switch (e.id)
		{
			case Event.ACTION_EVENT:
				if ( e.target == oProxyChoice )
				{
					JProxySession.iProxySelect = oProxyChoice.getSelectedIndex();
			        return true;
				}
			break;
			case Event.WINDOW_DESTROY:
				System.exit(0);
			return true;
		}
		return super.handleEvent(e);
	}
}
