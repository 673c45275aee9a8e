/*
 * Entry point: it shows a new Mp3Panel, then gives it the application's source URL as baseUrl.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

/**
 *
 * エントリーポイントのクラス
 */
public class mp3b extends IApplication {

    //アプリケーションエントリーポイント
    public void start() {
        Mp3Panel panel = new Mp3Panel();
        Display.setCurrent(panel);
        panel.baseUrl = getSourceURL();
    }
}
