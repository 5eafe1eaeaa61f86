/*
 * Runs the MIDlet that shows a phone and text entry form, loads SmsConfig once and reacts to three
 * commands. Send creates an SmsSendForm for the entered values, back returns to the entry form,
 * and stop ends a running send on the SmsSendForm screen it came from.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class SMSSend extends MIDlet implements CommandListener {

  public static final Command
    backCommand = new Command("Назад", Command.BACK, 1),
    stopCommand = new Command("Стоп", Command.STOP, 1),
    sendCommand = new Command("Отправить", Command.OK, 1);

  public Display
    display;

  public String
    lastSentText;

  final Form
    entryForm = new Form("SMSSend");

  final TextField
    phoneField = new TextField("Номер", "", 20, TextField.PHONENUMBER),
    textField = new TextField("Текст", "", 1000, TextField.ANY);

  protected void startApp() {
    // startApp runs again after a pause, and the guard keeps the form from getting its fields and
    // command a second time.
    if (display != null) return;
    // Set first, so code that holds only SmsSendForm.midlet, such as the tests, reaches this
    // instance.
    SmsSendForm.midlet = this;
    display = Display.getDisplay(this);
    entryForm.append(phoneField);
    entryForm.append(textField);
    entryForm.addCommand(sendCommand);
    entryForm.setCommandListener(this);
    display.setCurrent(entryForm);
    try {
      SmsConfig.load();
    }
    catch (IOException e) {
      showMessage(TextCodec.errorText(e));
    }
  }

  protected void pauseApp() { }

  protected void destroyApp(boolean unconditional) { }

  public final void showMessage(String text) {
    display.setCurrent(new Alert("SMSSend", text, null, AlertType.INFO));
  }

  public void commandAction(Command c, Displayable d) {
    if (c == sendCommand)
      new SmsSendForm(phoneField.getString(), textField.getString());
    else
      if (c == backCommand)
        display.setCurrent(entryForm);
      else
        if (c == stopCommand) {
          // Only SmsSendForm screens may carry stopCommand, since any other displayable fails this
          // cast.
          SmsSendForm f = (SmsSendForm)d;
          f.cancelled = f.stopped = true;
          f.closeConnections();
          f.si.setLabel("Стоп");
          f.si.setText("Отправка остановлена");
        }
  }
}
