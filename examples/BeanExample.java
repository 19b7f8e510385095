/*
 * The one short example of the bean (ImBean): opens a movie in a Frame, sets the text of one of
 * its members and runs the movie.
 *
 *   java -cp target/classes examples/BeanExample.java examples/hello greeting "Hello, bean"
 */
import com.melrolin.v333.ImBean;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

public class BeanExample {
    public static void main(String[] args) {
        if (args.length < 3) {
            System.out.println("usage: BeanExample <movie without .im> <member name> <text>");
            return;
        }
        ImBean bean = new ImBean();
        // a "file:" movie is opened as it is, anything else relative to a page
        bean.setMovie(new File(args[0]).toURI().toString());
        bean.setMemberName(args[1]);
        bean.setMemberText(args[2]);
        Dimension size = bean.getBounds().getSize();

        Frame frame = new Frame("ImBean: " + args[0]);
        frame.add(bean);
        frame.pack();
        Insets in = frame.getInsets();
        frame.setSize(size.width + in.left + in.right, size.height + in.top + in.bottom);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                bean.destroy();
                System.exit(0);
            }
        });
        frame.setVisible(true);
        bean.setMovieRunning(true);
    }
}
