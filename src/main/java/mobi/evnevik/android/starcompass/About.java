/*
 * Builds the about screen, choosing images and text visibility by the device language, and gives
 * each of the three buttons a listener that holds this activity. When the default locale's
 * language is "zh", the Chinese partner images and logo are shown and the agreement and notice
 * texts are visible. Otherwise the English images are used and those two texts are hidden. The
 * agreement text becomes a tappable link before that choice is made, so it works whenever it is
 * visible.
 */
package mobi.evnevik.android.starcompass;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class About extends Activity {
	
	private ImageView logoView;
	/* app 图标 */
	private ImageButton firstButton, secondButton,thirdButton;
	/* 公告 */
	private TextView agreementView,noticeView;//相关公告view
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		Boolean IS_CHINESE = Locale.getDefault().getLanguage().equals("zh");//判断是否在中文环境
        
		firstButton = (ImageButton) findViewById(R.id.firstPartner);
		secondButton = (ImageButton) findViewById(R.id.secondPartner);
		thirdButton = (ImageButton) findViewById(R.id.thirdPartner);
		logoView = (ImageView)findViewById(R.id.logoView);
		noticeView = (TextView) findViewById(R.id.NoticeView);
		agreementView = (TextView) findViewById(R.id.AgreementlView);		
		//自定义用户协议超链接，检测,显示
		agreementView.setText(Html.fromHtml("<a href=\"http://cn.appsite.example/eula\">用户协议</a>"));
		// Without this movement method the anchor is drawn as styled text, but tapping it does
		// nothing.
		agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        
		if(IS_CHINESE) {
			firstButton.setImageResource(R.drawable.zh_dictionary);
			secondButton.setImageResource(R.drawable.zh_caipu);
			thirdButton.setImageResource(R.drawable.zh_miyu);
			logoView.setImageResource(R.drawable.about_logo_zh);//about 的 logo
			agreementView.setVisibility(View.VISIBLE);
			noticeView.setVisibility(View.VISIBLE);
			
		} else {
			firstButton.setImageResource(R.drawable.en_dictionary);
			secondButton.setImageResource(R.drawable.en_caipu);
			thirdButton.setImageResource(R.drawable.en_myu);
			logoView.setImageResource(R.drawable.about_logo_eng);//about 的 logo
			// INVISIBLE hides the two texts but keeps their layout space, so the rest of the
			// screen stays in the same place in both languages.
			agreementView.setVisibility(View.INVISIBLE);
			noticeView.setVisibility(View.INVISIBLE);
		}
		
		firstButton.setOnClickListener(new AboutFirstClickListener(this));
		secondButton.setOnClickListener(new AboutSecondClickListener(this));
		thirdButton.setOnClickListener(new AboutThirdClickListener(this));
	}
}
