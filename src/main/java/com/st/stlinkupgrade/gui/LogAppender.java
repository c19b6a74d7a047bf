/*
 * Runnable queued on the event thread by MainWindow.appendLog; it adds one line to the log label.
 */
package com.st.stlinkupgrade.gui;

final class LogAppender implements Runnable {
    private String text;
    private MainWindow window;

    LogAppender(final MainWindow window,final  String text) {
        this.window = window;
        this.text = text;
    }

    @Override
    public final void run() {
        String currentText;
        // An empty label takes the text as it is. Otherwise the lines are joined with <BR> inside
        // an html wrapper, e.g. "a" then "b" gives "<html>a<BR>b</html>".
        if ((currentText = this.window.logLabel.getText()).equals("")) {
            this.window.logLabel.setText(this.text);
        } else {
            this.window.logLabel.setText("<html>" + currentText + "<BR>" + this.text + "</html>");
        }
    }
}
