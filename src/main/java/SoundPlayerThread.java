/*
 * Plays decoded buffers on its own thread, which the constructor starts. run reads the static
 * counters Mp3Panel.frameCount, playedFrames and decodeDone. When a frame is waiting, it plays
 * outputBuffers[playedFrames % 4], on presenter A for even frames and B for odd ones, so four
 * buffer slots are reused in turn. Progress and errors are appended to applet.status and shown in
 * outputBox. The loop ends once decoding is done and playedFrames has reached frameCount, and
 * playedFrames is then reset to 0.
 */
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;

/*
 * 音再生用のスレッド
 */
final class SoundPlayerThread implements Runnable {

    //メインアプレット
    private Mp3Panel applet;

    /**
     * Two presenters let the next sound start before the previous one is released.
     */
    private AudioPresenter audioPresenterA = null;
    private AudioPresenter audioPresenterB = null;

    /**
     * Latest sound set on each presenter, kept so the other branch can unuse it one frame later.
     */
    private MediaSound soundA = null;
    private MediaSound soundB = null;

    //スレッド起動
    SoundPlayerThread(Mp3Panel panel) {
        applet = panel;
        Thread t = new Thread(this);
        t.start();

        //汎用楽音出力クラスオブジェクトを生成
        audioPresenterA = AudioPresenter.getAudioPresenter(0);
        audioPresenterB = AudioPresenter.getAudioPresenter(1);

        //属性131を100に設定
        audioPresenterA.setAttribute(131, 100);
        audioPresenterB.setAttribute(131, 100);

    }

    //スレッド本体
    public final void run() {
        while (true) {
            if (Mp3Panel.decodeDone && Mp3Panel.frameCount <= Mp3Panel.playedFrames) {
                Mp3Panel.playedFrames = 0;
                break;
            }
            try {
                //再生待ちのデータがない場合
                if ((Mp3Panel.decodeDone == false) && Mp3Panel.frameCount == Mp3Panel.playedFrames) {
                    //6秒待機
                    Thread.sleep(6000);
                } else {
                    // Each pass takes one second after play plus the 11.04-second wait below,
                    // 12.04 seconds per frame. The wait runs even when play failed.
                    try {
                        //再生
                        if (Mp3Panel.playedFrames % 2 == 0) {
                            soundA = MediaManager.getSound(Mp3Panel.outputBuffers[Mp3Panel.playedFrames % 4]);
                            soundA.use();
                            audioPresenterA.setSound(soundA);
                            audioPresenterA.play();

                            Thread.sleep(1000);

                            // The other presenter's previous sound is released only after this one
                            // has played for a second.
                            if (null != soundB) {
                                soundB.unuse();
                            }

                        } else {
                            soundB = MediaManager.getSound(Mp3Panel.outputBuffers[Mp3Panel.playedFrames % 4]);
                            soundB.use();
                            audioPresenterB.setSound(soundB);
                            audioPresenterB.play();

                            Thread.sleep(1000);

                            if (null != soundA) {
                                soundA.unuse();
                            }
                        }

                        // playedFrames grows only when playing succeeds, so after an exception the
                        // same frame is tried again on the next pass.
                        Mp3Panel.playedFrames++;
                        applet.status = applet.status + "*";
                    } catch (Exception e) {
                        applet.status = applet.status + "play:" + e.toString() + "\n";
                        applet.outputBox.setText(applet.status);
                    }
                    //通常時
                    Thread.sleep(11040);
                }

            } catch (Exception e) {
                // An exception from the waits is logged and the loop carries on.
                applet.status = applet.status + "run:" + e.toString() + "\n";
            }

            // The status box is refreshed on every pass, including waiting ones.
            applet.outputBox.setText(applet.status);
        }
    }

    private void playNext() {
        try {
            //再生
            if (Mp3Panel.playedFrames % 2 == 0) {
                soundA = MediaManager.getSound(Mp3Panel.outputBuffers[Mp3Panel.playedFrames % 4]);
                soundA.use();
                audioPresenterA.setSound(soundA);
                audioPresenterA.play();

                Thread.sleep(1000);

                if (null != soundB) {
                    soundB.unuse();
                }

            } else {
                soundB = MediaManager.getSound(Mp3Panel.outputBuffers[Mp3Panel.playedFrames % 4]);
                soundB.use();
                audioPresenterB.setSound(soundB);
                audioPresenterB.play();

                Thread.sleep(1000);

                if (null != soundA) {
                    soundA.unuse();
                }
            }

            Mp3Panel.playedFrames++;
            applet.status = applet.status + "*";
        } catch (Exception e) {
            applet.status = applet.status + "play:" + e.toString() + "\n";
            applet.outputBox.setText(applet.status);
        }
    }
}
