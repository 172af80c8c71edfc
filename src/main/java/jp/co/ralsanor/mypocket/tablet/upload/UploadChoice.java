/*
 * Shows the upload source picker. After setting the layout it shows a help popup and wires three
 * taps: home returns to the home screen, the all-files row opens LocalFileList and the camera-roll
 * row opens LocalView.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

public class UploadChoice extends RootActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Button homeButton;
        // A true result from RootActivity's setContentView means the home button is taken from the
        // action bar; false means it is found in the inflated layout.
        if(setContentView(R.layout.upload_choice, R.id.framelayout_header)) {
            homeButton = (Button) getUiComponentFromActionBar(R.id.button_home);
        } else {
            homeButton = (Button)findViewById(R.id.button_home);
        }
        
        // The help popup is shown on every creation, including each recreation.
        CommonUtils.helpPopup(this, getString(R.string.H57));
        
        homeButton.setOnClickListener(new OnClickListener(){

            public void onClick(View v)
            {
                CommonUtils.goHome(UploadChoice.this);
            }
            
        });
        LinearLayout allFile = (LinearLayout) findViewById(R.id.linearlayout_uploadchoice_allfile);
        
        allFile.setOnClickListener(new OnClickListener(){
            
            public void onClick(View v){
                Intent intent;

                intent = new Intent(UploadChoice.this, LocalFileList.class);
                startActivity(intent);
            }
        });
        LinearLayout cameraRoll = (LinearLayout) findViewById(R.id.linearlayout_uploadchoice_cameraroll);
        
        cameraRoll.setOnClickListener(new OnClickListener(){
            
            public void onClick(View v){
                Intent intent;

                intent = new Intent(UploadChoice.this, LocalView.class);
                startActivity(intent);
            }
        });
    }
}
