package es.syvivex.wificomm;

final class MainActivity$21 implements Runnable {
    final MainActivity this$0;
    final int val$page;

    MainActivity$21(MainActivity activity) {
        this.this$0 = activity;
        // The target page index is fixed at 1 when the task is built.
        this.val$page = 1;
    }

    @Override
    public final void run() {
        this.this$0.viewPager.setCurrentItem(this.val$page);
    }
}
