package pngz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

// Opens the real window, so it needs a display (xvfb-run on a machine with none)
class InterfaceTest
{
  @Test
  void startLaysOutTheButtonsAndPasswordField()
  {
    Interface.main(new String[0]);
    JFrame window = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("PNGz - Encoder/Decoder")).findFirst().get();
    Container panel = (Container) window.getContentPane().getComponent(0);
    for(Component c : panel.getComponents()) assertTrue(c.getWidth() > 0 && c.getHeight() > 0, c.toString());
    window.dispose();
  }
}
