/*
 * A small HTML browser window with back and forward history. showPage builds the editor pane, a
 * title listener, the history actions and their toolbar buttons around a first page. Later
 * navigation goes through the link listener or the actions, which reload the same pane. History is
 * two lists: lastUrls is the back stack with the newest entry last, nextUrls the forward list with
 * the newest entry first, and currentURL is the page between them. main opens a viewer from a URL
 * argument and shows it once the first page has loaded.
 */
package com.midaza.tools.misc.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class HTMLViewer extends JFrame {
  JEditorPane pane;
  private JToolBar toolbar;
  ArrayList lastUrls = new ArrayList();
  LinkedList nextUrls = new LinkedList();
  ToolButton backButton;
  ToolButton forwardButton;
  private Action backAction;
  private Action forwardAction;
  URL currentURL;

  public HTMLViewer() {
    getContentPane().setLayout(new BorderLayout());
  }

  public HTMLViewer(URL url) throws IOException {
    this();
    showPage(url);
  }

  public static void main(final String args[]) {
    if(args.length == 0) {
      System.out.println("Usage: HTMLViewer <url>");
      System.out.println("For local files use e.g.:");
      System.out.println("HTMLViewer file://localhost/c:\\index.html");
      return;
    }
    // The page is reported loaded on the event dispatch thread; building the viewer there puts the
    // listeners in place before that report.
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            open(args);
          }
        });
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * pack runs before any page is added, and the real size is set only when the first page arrives.
   * The one-shot listener removes itself, so later page changes neither resize nor re-show the
   * window; closing the window ends the JVM.
   */
  private static void open(String args[]) {
    try {
      URL url = new URL(args[0]);
      final HTMLViewer viewer = new HTMLViewer();
      viewer.pack();
      viewer.showPage(url);
      viewer.addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
            System.exit(0);
          }
        });
      viewer.pane.addPropertyChangeListener(new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent pce) {
            if(pce.getPropertyName().equals("page")) {
              // Show the window once the first page has been loaded.
              viewer.setSize(640, 700);
              viewer.setVisible(true);
              viewer.pane.removePropertyChangeListener(this);
            }
          }
        });
    } catch(MalformedURLException e) {
      System.err.println("Argument " + args[0] + " is no valid URL.");
      System.err.println(e.getMessage());
    } catch(IOException e) {
      System.err.println(e.getMessage());
    }
  }

  public void showPage(URL url) throws IOException {
    pane = new JEditorPane(url);
    pane.setEditable(false);
    pane.addHyperlinkListener(new MyLinkListener());
    JScrollPane scrollPane = new JScrollPane(pane);
    getContentPane().add(scrollPane, BorderLayout.CENTER);
    currentURL = url;

    // Back moves the current page to the front of the forward list and pops the back stack. Trace:
    // lastUrls [A] with current B gives current A, nextUrls [B] and an empty lastUrls, so Back is
    // disabled and Forward enabled. History changes only after setPage succeeds; on an IOException
    // nothing changes.
    backAction = new AbstractAction() {
      {
        putValue(Action.NAME, "Back");
        putValue(Action.SMALL_ICON, ImageProvider.getInstance().getIcon(ImageProvider.LEFT_ARROW));
      }
        
      public void actionPerformed(ActionEvent evt) {
        URL url = (URL) lastUrls.get(lastUrls.size() - 1);
        try {
          pane.setPage(url);
          nextUrls.addFirst(currentURL);
          currentURL = url;
          lastUrls.remove(lastUrls.size() - 1);
          forwardButton.setEnabled(true);
          if(lastUrls.size() == 0) {
            backButton.setEnabled(false);
          }
        } catch(IOException e) {
        }
      }
    };

    // Mirror of Back: pops the head of nextUrls and appends the current page to lastUrls,
    // disabling Forward when that list empties.
    forwardAction = new AbstractAction() {
      {
        putValue(Action.NAME, "Forward");
        putValue(Action.SMALL_ICON, ImageProvider.getInstance().getIcon(ImageProvider.RIGHT_ARROW));
      }
        
      public void actionPerformed(ActionEvent evt) {
        URL url = (URL) nextUrls.getFirst();
        try {
          pane.setPage(url);
          lastUrls.add(currentURL);
          currentURL = url;
          backButton.setEnabled(true);
          nextUrls.removeFirst();
          if(nextUrls.size() == 0) {
            forwardButton.setEnabled(false);
          }
        } catch(IOException e) {
        }
      }
    };

    // Retitles the frame after each page load; this assumes the pane's document is an
    // HTMLDocument.
    pane.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent pce) {
        if(pce.getPropertyName().equals("page")) {
          HTMLDocument doc = (HTMLDocument) pane.getDocument();
          setTitle((String) doc.getProperty(Document.TitleProperty));
        }
      }
    });

    // Both buttons start disabled because both lists are empty; the actions index into those lists
    // without checking, so the enabled state is what keeps them from running on an empty list.
    backButton = new ToolButton(backAction);
    backButton.setEnabled(false);
    forwardButton = new ToolButton(forwardAction);
    forwardButton.setEnabled(false);

    toolbar = new JToolBar();
    toolbar.setFloatable(false);
    toolbar.add(backButton);
    toolbar.add(forwardButton);
    getContentPane().add(toolbar, BorderLayout.NORTH);
  }


  private class MyLinkListener implements HyperlinkListener {
    public void hyperlinkUpdate(HyperlinkEvent he) {
      HyperlinkEvent.EventType type = he.getEventType();
      if(type == HyperlinkEvent.EventType.ACTIVATED) {
        // A click inside a frame set is handed to the document, so only the target frame reloads
        // and history is left alone.
        if(he instanceof HTMLFrameHyperlinkEvent) {
          HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent)he;
          HTMLDocument doc = (HTMLDocument)pane.getDocument();
          doc.processHTMLFrameHyperlinkEvent(evt);
        } else {
          // Following an ordinary link starts a new branch: the current page goes onto the back
          // stack and the forward list is cleared.
          try {
            lastUrls.add(currentURL);
            pane.setPage(he.getURL());
            currentURL = he.getURL();
            backButton.setEnabled(true);
            forwardButton.setEnabled(false);
            nextUrls.clear();
          } catch(IOException e) {
          }
        }
      } else if(type == HyperlinkEvent.EventType.ENTERED) {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      } else if(type == HyperlinkEvent.EventType.EXITED) {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    }
  }

}
