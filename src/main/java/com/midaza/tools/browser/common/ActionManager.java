/*
 * Keeps one shared BrowserAction per action class and builds popup menus from actions. findAction
 * returns the cached instance or creates one through its no-argument constructor inside
 * AccessController.doPrivileged. createPopupFor asks each action whether it can work on a node.
 */
package com.midaza.tools.browser.common;

import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JPopupMenu;

public class ActionManager {
	
	/**
	 * Shared by all ActionManager objects and keyed by the action's Class, so addAction replaces
	 * and returns any earlier instance of the same class.
	 */
	private static Map instances = new HashMap();
	/**
	 * Counts the creations of each class name currently running; an entry is removed when its
	 * count drops back from one.
	 */
	private static final Map instancesBeingCreated = new HashMap(1);
	

	public Object addAction(BrowserAction action) {
		return instances.put(action.getClass(), action);
		
	}
	
 
	static Object createInstancePrivileged(Class c) throws Exception {
		Constructor cons = c.getDeclaredConstructor();
		cons.setAccessible(true);
		String className = c.getName();
		synchronized( instancesBeingCreated ) {
			Integer i = (Integer) instancesBeingCreated.get( className );
			instancesBeingCreated.put( className, 
					i == null ? new Integer(1) : new Integer( i.intValue()+1 ));
		}
		try {
			return cons.newInstance();

		} finally {
			synchronized( instancesBeingCreated ) {
				Integer i = (Integer) instancesBeingCreated.get( className );
				if( i.intValue() == 1 ) {
					instancesBeingCreated.remove( className );
				} else {
					instancesBeingCreated.put( className, new Integer( i.intValue()-1 ));
				}
			}		
			// Sits in the finally block, so the constructor's accessibility flag is reset whether
			// creation succeeds or throws.
			cons.setAccessible( false );
		}
	}
  
	 public JPopupMenu createPopupFor( Object node, HasActions hasActions ) {
	    	Action[] actions = hasActions.getActions();
	    	// Stays null until some action applies, so callers get null, not an empty menu, when
	    	// every action answers NEVER.
	    	JPopupMenu menu = null;
	    	for( int i = 0; i < actions.length; i++ ) {
	    		int result = ((BrowserAction) actions[i]).canWorkOn( node );
	    		if( result != BrowserAction.NEVER ) {
	    			if( menu == null ) menu = new JPopupMenu();
	    			// Any result other than OK, such as NOT_NOW, shows the item disabled.
	    			actions[i].setEnabled( result == BrowserAction.OK );
	    			menu.add( actions[i] );
	    		}
	    	}
	    	return menu;
	    }
	 
	static final class SetAccessibleAction implements PrivilegedExceptionAction {
		Class klass;
		SetAccessibleAction( Class klass ) {
			this.klass = klass;
		}
		public Object run() throws Exception {
			return ActionManager.createInstancePrivileged( klass );
		}
	}

	public static BrowserAction findAction(Class actionClazz) {
		BrowserAction action = (BrowserAction) instances.get( actionClazz );
		if( action == null ) {
			SetAccessibleAction sega = new SetAccessibleAction( actionClazz );
			try {
				// Runs createInstancePrivileged; if it throws, the exception is printed and action
				// stays null.
				action = (BrowserAction) AccessController.doPrivileged( sega );
			} catch( PrivilegedActionException e ) {
				System.err.println( e );
			}
			instances.put( actionClazz, action );
		}
		return action;
	 }
	 
	public Object removeAction (BrowserAction action) {
		return instances.remove(action.getClass());
	}
}
