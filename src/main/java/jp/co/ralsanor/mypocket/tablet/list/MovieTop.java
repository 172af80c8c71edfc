/*
 * Movie top screen with four rows, each opening a different way to browse movies: the full list,
 * tags, shot dates or locations. Only the full-list row passes extras, a search flag and a title;
 * the other three start their screens with no extras.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.search.MovieLocationSearch;
import jp.co.ralsanor.mypocket.tablet.search.MovieTagList;

public class MovieTop extends RootActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The header frame id is passed along with the layout to the two-argument setContentView
		// of RootActivity.
		setContentView(R.layout.movie_top, R.id.framelayout_header);

        // 動画タブ 全件表示
        LinearLayout name = (LinearLayout) findViewById(R.id.linearlayout_movietop_name);
        name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 「動画一覧」へ遷移する
                Intent intent = new Intent(MovieTop.this, MovieList.class);
                // 全件
                intent.putExtra("search_flag", "90006");
                // MovieList reads this title in initViews. "90006" is the flag that
                // MovieList.sendSearchLog logs as the full-list case.
                intent.putExtra("title",  getString(R.string.T112));
                startActivity(intent);
            }
        });

        //動画タブ タグにより絞込
        LinearLayout tag = (LinearLayout) findViewById(R.id.linearlayout_movietop_tag);
        tag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 「動画タグ一覧」へ遷移する
                Intent intent = new Intent(MovieTop.this, MovieTagList.class);
                // Unlike the tag entry in MovieTabMenu, no title extra is added here.
                startActivity(intent);
            }
        });

        //動画タブ 日付指定により絞込
        LinearLayout date = (LinearLayout) findViewById(R.id.linearlayout_movietop_date);
        date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 「動画日付別一覧」へ遷移する
                Intent intent = new Intent(MovieTop.this, MovieMonthlyList.class);
                // No title extra is set, unlike the date entry in MovieTabMenu.
                startActivity(intent);
            }
        });

        //動画タブ 場所により絞込
        LinearLayout place = (LinearLayout) findViewById(R.id.linearlayout_movietop_place);
        place.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //「場所による絞込」へ遷移する
                Intent intent = new Intent(MovieTop.this, MovieLocationSearch.class);
                // Started with no extras, as are the tag and date rows above.
                startActivity(intent);
            }
        });
	}
}
