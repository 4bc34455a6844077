/*
 * Builds a small Swing window whose left button encodes files into PNG images and whose right
 * button decodes such images back; each button takes either a pick from a modal file dialog or a
 * drag-and-drop of files. Every chosen file gets its own Process, which is both a progress window
 * and the Runnable started on a new thread, so several files can run at once. Process drives a
 * PNGz object through a fixed sequence of steps, chosen by direction and by whether the password
 * field was empty, and writes the result next to the input file. Closing a progress window sets a
 * flag that the worker checks between steps.
 */
package pngz;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SpringLayout;

public class Interface extends JFrame
{
  private final SpringLayout layout;
  private Interface frame;
  private final JPanel panel;
  private final JButton to, from;
  private final JLabel passLabel;
  /**
   * Read at every click or drop, so each Process uses whatever the field holds when its file is
   * chosen, copied into a String.
   */
  private JPasswordField pass;
  private FileDialog toFile, fromFile;
  
  public static void main(String[] args)
  {
    new Interface(args);
  }
  
  private Interface(String[] args)
  {
    super("PNGz - Encoder/Decoder");
    setSize(320, 200);
    setResizable(false);
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setLocationRelativeTo(null);
    panel = new JPanel();
    layout = new SpringLayout();
    panel.setLayout(layout);
    
    toFile = new FileDialog(this, "Select a file to encode with PNGz...", FileDialog.LOAD);
    toFile.setLocationRelativeTo(null);
    toFile.setDirectory(System.getProperty("user.dir"));
    to = new JButton("Data > PNGz");
    to.setToolTipText("Click or drag a file here to encode.");
    to.setDropTarget(new DropTarget()
    {
      @Override
      public synchronized void drop(DropTargetDropEvent e)
      {
        try
        {
          e.acceptDrop(DnDConstants.ACTION_COPY);
          // The file-list flavor yields a List of File; each dropped file starts its own encoding
          // thread.
          List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
          for(File file : files)
          {
            new Thread(new Process(file.getAbsolutePath(), new String(pass.getPassword()), true)).start();
          }
        }
        catch(UnsupportedFlavorException | IOException ex)
        {
          error("File read/write error.");
        }
      }
    });
    to.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // The dialog is modal, so this blocks until the user picks or cancels; getFile returns
        // null on cancel, which the next line checks.
        toFile.setVisible(true);
        String file = toFile.getFile();
        if(file != null) new Thread(new Process(new File(toFile.getDirectory(), file).getAbsolutePath(), new String(pass.getPassword()), true)).start();
      }
    });
    panel.add(to);
    // The encode button fills the left half, leaving the bottom 25 px for the password row; the
    // decode button mirrors it on the right half.
    layout.putConstraint(SpringLayout.NORTH, to, 0, SpringLayout.NORTH, panel);
    layout.putConstraint(SpringLayout.EAST, to, 0, SpringLayout.HORIZONTAL_CENTER, panel);
    layout.putConstraint(SpringLayout.SOUTH, to, -25, SpringLayout.SOUTH, panel);
    layout.putConstraint(SpringLayout.WEST, to, 0, SpringLayout.WEST, panel);
    
    fromFile = new FileDialog(this, "Select a file to decode from PNGz...", FileDialog.LOAD);
    fromFile.setLocationRelativeTo(null);
    fromFile.setDirectory(System.getProperty("user.dir"));
    from = new JButton("PNGz > Data");
    from.setToolTipText("Click or drag a file here to decode.");
    from.setDropTarget(new DropTarget()
    {
      @Override
      public synchronized void drop(DropTargetDropEvent e)
      {
        try
        {
          e.acceptDrop(DnDConstants.ACTION_COPY);
          List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
          for(File file : files)
          {
            new Thread(new Process(file.getAbsolutePath(), new String(pass.getPassword()), false)).start();
          }
        }
        catch(UnsupportedFlavorException | IOException ex)
        {
          error("File read/write error.");
        }
      }
    });
    from.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        fromFile.setVisible(true);
        String file = fromFile.getFile();
        if(file != null) new Thread(new Process(new File(fromFile.getDirectory(), file).getAbsolutePath(), new String(pass.getPassword()), false)).start();
      }
    });
    panel.add(from);
    layout.putConstraint(SpringLayout.NORTH, from, 0, SpringLayout.NORTH, panel);
    layout.putConstraint(SpringLayout.EAST, from, 0, SpringLayout.EAST, panel);
    layout.putConstraint(SpringLayout.SOUTH, from, -25, SpringLayout.SOUTH, panel);
    layout.putConstraint(SpringLayout.WEST, from, 0, SpringLayout.HORIZONTAL_CENTER, panel);
    
    passLabel = new JLabel("Password (optional):");
    passLabel.setToolTipText("Set a password for encryption, or leave blank to disable.");
    panel.add(passLabel);
    // Label and field share a 24 px strip along the bottom edge, with the field stretching from 4
    // px right of the label to the panel's right edge.
    layout.putConstraint(SpringLayout.NORTH, passLabel, -24, SpringLayout.SOUTH, panel);
    layout.putConstraint(SpringLayout.SOUTH, passLabel, 0, SpringLayout.SOUTH, panel);
    layout.putConstraint(SpringLayout.WEST, passLabel, 4, SpringLayout.WEST, panel);
    
    pass = new JPasswordField();
    pass.setToolTipText("Set a password for encryption, or leave blank to disable.");
    panel.add(pass);
    layout.putConstraint(SpringLayout.NORTH, pass, -24, SpringLayout.SOUTH, panel);
    layout.putConstraint(SpringLayout.EAST, pass, 0, SpringLayout.EAST, panel);
    layout.putConstraint(SpringLayout.SOUTH, pass, 0, SpringLayout.SOUTH, panel);
    layout.putConstraint(SpringLayout.WEST, pass, 4, SpringLayout.EAST, passLabel);
    
    add(panel);
    setVisible(true);
  }
  
  /**
   * A progress window for one file that also does the work in run(); it must be started on its own
   * thread, and it disposes itself when run ends.
   */
  private class Process extends JFrame implements Runnable
  {
    /**
     * type is the "En"/"De" prefix for titles and messages; pass is null when no password was
     * entered, which selects the pipeline without encryption.
     */
    private final String file, type, pass;
    private final boolean method;
    /**
     * Written on the event thread by windowClosing and read by the worker thread, hence volatile.
     */
    private volatile boolean stop = false;
    private final JPanel panel;
    private final JProgressBar progress;
    private PNGz in;
    
    private Process(String file, String pass, boolean method)
    {
      // For example, an empty password with method true gives "PNGz - Encoding", and a password
      // with method false gives "PNGz - Decrypting".
      super("PNGz - " + (pass == null || pass.equals("") ? (method ? "En" : "De") + "cod" : (method ? "En" : "De") + "crypt") + "ing");
      this.file = file;
      // An empty field becomes null, which the run steps read as "no encryption".
      if(pass.equals("")) this.pass = null;
      else this.pass = pass;
      this.method = method;
      if(method) type = "En";
      else type = "De";
      setSize(320, 50);
      setResizable(false);
      setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      setLocationRelativeTo(null);
      addWindowListener(new WindowListener()
      {
        @Override
        public void windowOpened(WindowEvent arg) {}
        @Override
        public void windowClosing(WindowEvent arg)
        {
          // The worker only sees the flag at its next check, so the current step still runs to
          // completion; the early return skips writing any output, and run's finally disposes the
          // window.
          stop = true;
          info("Operation canceled.");
        }
        @Override
        public void windowClosed(WindowEvent arg) {}
        @Override
        public void windowIconified(WindowEvent arg) {}
        @Override
        public void windowDeiconified(WindowEvent arg) {}
        @Override
        public void windowActivated(WindowEvent arg) {}
        @Override
        public void windowDeactivated(WindowEvent arg) {}
      });
      
      panel = new JPanel();
      panel.setLayout(new BorderLayout());
      progress = new JProgressBar(0, 100);
      progress.setIndeterminate(true);
      progress.setBorderPainted(true);
      progress.setStringPainted(true);
      progress.setString(file);
      panel.add(progress);
      add(panel);
    }
    
    @Override
    public void run()
    {
      // Decoding strips the last extension to name the output, so a dot must come after the last
      // separator: "/home/a.b/file" has its dot at index 7 and its last separator at 9, so it is
      // rejected, as is any name with no dot (-1).
      if(!method && file.lastIndexOf(".") <= file.lastIndexOf(File.separator))
      {
        error("Filename error (Could Not Strip Extension).");
        dispose();
      }
      else try
      {
        setVisible(true);
        progress.setIndeterminate(false);
        // The step order here must be the mirror of the decode branch below, since each inverse
        // undoes the step applied last.
        if(method) {
          in = new PNGz(Files.readAllBytes(Paths.get(file)));
          if(pass == null)
          {
            in.setPass();
            // Three steps report 25/50/75 and five steps report roughly sixths (16 to 83), with
            // 100 set only after the output is written.
            progress.setValue(25);
            if(stop) return;
            in.deflate(Deflater.BEST_COMPRESSION);
            progress.setValue(50);
            if(stop) return;
            in.encode();
            progress.setValue(75);
            if(stop) return;
          }
          else
          {
            in.setPass(pass);
            progress.setValue(16);
            if(stop) return;
            in.deflate(Deflater.BEST_COMPRESSION);
            progress.setValue(33);
            if(stop) return;
            in.encrypt();
            progress.setValue(50);
            if(stop) return;
            in.deflate(Deflater.BEST_SPEED);
            progress.setValue(67);
            if(stop) return;
            in.encode();
            progress.setValue(83);
            if(stop) return;
          }
          // The image is written as PNG next to the input, with ".png" appended to the full name,
          // e.g. "report.pdf" becomes "report.pdf.png".
          ImageIO.write(in.getImg(), "png", new File(file + ".png"));
        }
        else
        {
          in = new PNGz(ImageIO.read(new File(file)));
          // Inverse order: decode pixels to bytes, inflate, and for the password case decrypt and
          // then inflate the first deflate's output.
          if(pass == null)
          {
            in.setPass();
            progress.setValue(25);
            if(stop) return;
            in.decode();
            progress.setValue(50);
            if(stop) return;
            in.inflate();
            progress.setValue(75);
            if(stop) return;
          }
          else
          {
            in.setPass(pass);
            progress.setValue(16);
            in.decode();
            progress.setValue(33);
            if(stop) return;
            in.inflate();
            progress.setValue(50);
            if(stop) return;
            in.decrypt();
            progress.setValue(67);
            if(stop) return;
            in.inflate();
            progress.setValue(83);
            if(stop) return;
          }
          // Files.write with no options creates or truncates the target, so "/x/report.pdf.png"
          // restores to "/x/report.pdf", replacing any existing file of that name.
          Files.write(Paths.get(file.substring(0, file.lastIndexOf("."))), in.getData());
        }
        progress.setValue(100);
        // Builds, for example, "File Encrypted to: /x/report.pdf.png" or "File Decoded to:
        // /x/report.pdf".
        info("File " + type + (pass == null ? "cod" : "crypt") + "ed to: " + (method ? file + ".png" : file.substring(0, file.lastIndexOf("."))));
      }
      catch(IOException ex)
      {
        error("File read/write error.");
      }
      catch(NoSuchAlgorithmException | InvalidAlgorithmParameterException ex)
      {
        error("Internal " + type + "cryption error (Invalid Algorithm).");
      }
      catch(NoSuchPaddingException ex)
      {
        error("Internal " + type + "cryption error (Invalid Padding).");
      }
      catch(InvalidKeyException ex)
      {
        error("Internal " + type + "cryption error (Invalid Key).");
      }
      catch(IllegalBlockSizeException | BadPaddingException ex)
      {
        // doFinal with PKCS5 padding rejects ciphertext decrypted under the wrong key, which is
        // why these two exceptions are reported as a bad password.
        error("Bad password.");
      }
      catch(DataFormatException | NullPointerException ex)
      {
        // ImageIO.read returns null when no reader accepts the file, so a non-image input surfaces
        // here as a NullPointerException from decode.
        error(type + "coding error (Corrupt File).");
      }
      catch(OutOfMemoryError ex)
      {
        // Must come before the Error catch below, which would otherwise take this subclass.
        error(type + "coding error (Out of Memory).");
      }
      catch(Exception | Error ex)
      {
        // Catches whatever the specific handlers above did not, so the worker thread never ends
        // with an uncaught throwable.
        error("An unknown error has occured.");
      }
      finally
      {
        // Runs on the cancel returns as well, so the progress window always closes.
        dispose();
        in = null;
      }
    }
  }
  
  /**
   * A null parent centers the dialog on screen; being static, it is called both from the event
   * thread and from worker threads.
   */
  private static void error(String msg)
  {
    JOptionPane.showMessageDialog(null, msg, "PNGz - Error", JOptionPane.ERROR_MESSAGE);
  }
  
  private static void info(String msg)
  {
    JOptionPane.showMessageDialog(null, msg, "PNGz - Message", JOptionPane.INFORMATION_MESSAGE);
  }
}
