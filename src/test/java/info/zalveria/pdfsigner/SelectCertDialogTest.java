/*
 * Checks that the certificate dialog lists the test store's aliases in order and that OK copies
 * the selected alias into the field it was given.
 */
package info.zalveria.pdfsigner;

import static info.zalveria.Fixtures.button;
import static info.zalveria.Fixtures.components;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class SelectCertDialogTest {

  @Test
  void listsTheStoreAndOkFillsTheField() {
    JTextField certField = new JTextField();
    SelectCertDialog dialog = new SelectCertDialog();
    dialog.setCertField(certField);

    JList<?> list = components(dialog.getContentPane(), JList.class).get(0);
    List<Object> aliases = new ArrayList<>();
    for (int i = 0; i < list.getModel().getSize(); i++) {
      aliases.add(list.getModel().getElementAt(i));
    }
    assertEquals(List.of("jan novák", "petra svobodová"), aliases);

    // Selecting index 1 and clicking OK must put the second alias, not the first, into certField.
    list.setSelectedIndex(1);
    button(dialog.getContentPane(), "OK").doClick();
    assertEquals("petra svobodová", certField.getText());
  }
}
