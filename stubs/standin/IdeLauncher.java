// Stand-in for the IntelliJ IDE's start, which can't be had here: it does the IDE's part for
// CodeDiary and no more. It makes the Project for a folder, reads META-INF/plugin.xml from the
// classpath, registers the application services it declares and shows its tool windows in a frame.
package standin;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.Content;

import java.io.File;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class IdeLauncher {

    private IdeLauncher() {
    }

    /** Takes the project's folder, or the current folder when none is given. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
        SwingUtilities.invokeAndWait(() -> {
            try {
                JFrame frame = open(folder);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setVisible(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The project the IDE opens on a folder: its name is the folder's name. */
    public static Project project(File folder) {
        return new Project() {
            @Override
            public String getName() {
                return folder.getName();
            }

            @Override
            public String getBasePath() {
                return folder.getPath();
            }

            @Override
            public VirtualFile getBaseDir() {
                return new VirtualFile() {
                    @Override
                    public String getPath() {
                        return folder.getPath();
                    }
                };
            }
        };
    }

    /** Runs on the event thread; the frame comes back not yet shown. */
    public static JFrame open(File folder) throws Exception {
        Project project = project(folder);
        Document plugin;
        try (InputStream in = IdeLauncher.class.getResourceAsStream("/META-INF/plugin.xml")) {
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        NodeList services = plugin.getElementsByTagName("applicationService");
        for (int i = 0; i < services.getLength(); i++) {
            String name = ((Element) services.item(i)).getAttribute("serviceImplementation");
            ApplicationManager.getApplication().registerService(Class.forName(name).getDeclaredConstructor().newInstance());
        }
        JTabbedPane toolWindows = new JTabbedPane();
        NodeList declared = plugin.getElementsByTagName("toolWindow");
        for (int i = 0; i < declared.getLength(); i++) {
            Element declaration = (Element) declared.item(i);
            ToolWindowFactory factory = (ToolWindowFactory) Class.forName(declaration.getAttribute("factoryClass"))
                    .getDeclaredConstructor().newInstance();
            ToolWindow toolWindow = new ToolWindow();
            factory.createToolWindowContent(project, toolWindow);
            for (Content content : toolWindow.getContentManager().getContents()) {
                toolWindows.addTab(declaration.getAttribute("id"), content.getComponent());
            }
        }
        JFrame frame = new JFrame(project.getName() + " - " + plugin.getElementsByTagName("name").item(0).getTextContent());
        frame.add(toolWindows);
        frame.setSize(760, 420);
        return frame;
    }
}
