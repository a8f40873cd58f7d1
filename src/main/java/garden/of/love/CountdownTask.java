package garden.of.love;

import java.util.TimerTask;

final class CountdownTask extends TimerTask {

    private int limitSeconds;
    private long startTime;
    private TaskScreen dialog;
    public final void run() {
        // While the dialog is paused the countdown stops updating, though the task is not cancelled
        // here.
        if(dialog.isPaused()) return;
        long currentTime = System.currentTimeMillis();
        // Whole seconds since construction, rounded down; after 2999 ms this is 2.
        int currentSeconds = (int)((currentTime - startTime)/1000);
        // The TIMEUP set below only reaches finishTask on the next tick, so time-up fires one timer
        // period after the limit.
        if (GameState.getState() == GameState.TIMEUP) {
            cancel();
            dialog.finishTask();
        }
        if (limitSeconds > currentSeconds) {
            TaskScreen.timeGauge.setValue(currentSeconds);
            TaskScreen.timeGauge.setLabel("Time Left: "+(limitSeconds-currentSeconds)+"s");
        }
        else {
            TaskScreen.timeGauge.setValue(currentSeconds);
            TaskScreen.timeGauge.setLabel("Time up");
            GameState.setState(GameState.TIMEUP);
        }
    }

  public CountdownTask(TaskScreen dialog, int seconds) {
      this.limitSeconds = seconds;
        startTime = System.currentTimeMillis();
        this.dialog = dialog;
  }
}
