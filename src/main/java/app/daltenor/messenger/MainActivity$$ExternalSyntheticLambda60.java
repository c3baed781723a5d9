package app.daltenor.messenger;

import android.view.View;

/**
 * Click listener that fixes the activity and five strings when built. On click it passes the
 * strings in the same order, plus the clicked view, to the activity's members handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda60 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda60(MainActivity mainActivity, String str, String str2, String str3, String str4, String str5) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
        this.f$5 = str5;
    }

    public final void onClick(View view) {
        this.f$0._lambda$showMembers$89$app_daltenor_messenger_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
