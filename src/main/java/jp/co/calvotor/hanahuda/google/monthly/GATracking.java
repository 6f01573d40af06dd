/*
 * Wraps the Google Analytics EasyTracker singleton for one activity. start and stop bracket that
 * activity's session, values put with set stay on the tracker and ride along on later hits, and
 * trackEvent and trackView each send one hit.
 */
package jp.co.calvotor.hanahuda.google.monthly;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

public class GATracking implements GeneralPurposeConstant{

	Activity act;
	 public static final int ID_USER = 1;   
	 public static final int ID_TITLECOUNT = 2; 
	 public static final String DIM_MEMBER = "member";
	 public static final String DIM_NOMEMBER = "nonmember";
	 public static final String  DIM_UNKNOWN = "unknown";
	private String memberState;
	EasyTracker easyTracker;
	
	//コンストラクタ
	public GATracking(Activity con){
	    act = con;
		memberState ="";
		easyTracker = EasyTracker.getInstance(act);
	}
	
	//スタート
	public void start(){
		easyTracker.activityStart(act);
	}
	
	//終了
	public void stop(){
		easyTracker.activityStop(act);
	}
	
	//カスタムディメンジョン設定
	public void setCustomDimension ( int index , String demension){
		// The value stays on the shared tracker and is attached to every later hit until set
		// again.
		easyTracker.set(Fields.customDimension(index), demension);
	}
	
	public void dispach(){
	}
	
	//トラッキングイベント設定
	public void trackEvent(String event){
		// The event name becomes the category; action and label are both "-" and no value is sent.
		easyTracker.send(MapBuilder
			    .createEvent(event,"-",
			                 "-", null)
			    .build()
			   );
	}

	//画面遷移トラッキング
	public void trackView(String screen){
		// The screen name is set before sending so the app-view hit is recorded against it; it
		// also remains set for later hits.
		easyTracker.set("&cd", screen);
		easyTracker.send(MapBuilder.createAppView().build());
		}
}
