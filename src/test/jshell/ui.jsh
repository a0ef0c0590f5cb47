// The UI example (README): the controller on target/ui-data with the host's part of Seam and the pages
// (com.alvavia.mc.ui.UiHost). bean("name") hands out a UI component whose calls run as requests of the page;
// logIn(user, password) is the login form; request(() -> ...) makes several calls one request.
import com.alvavia.mc.device.*;
import com.alvavia.mc.ui.*;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceService;
import static com.alvavia.mc.ui.UiHost.*;
UiHost.start();
