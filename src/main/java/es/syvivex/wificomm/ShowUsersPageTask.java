/*
 * Runnable that switches the activity's pager to page 1.
 */
package es.syvivex.wificomm;

final class ShowUsersPageTask implements Runnable {
    final MainActivity activity;
    final int page;

    /**
     * Every instance targets page 1; the constructor takes no page.
     */
    ShowUsersPageTask(MainActivity activity) {
        this.activity = activity;
        this.page = 1;
    }

    @Override
    public final void run() {
        this.activity.viewPager.setCurrentItem(this.page);
    }
}
