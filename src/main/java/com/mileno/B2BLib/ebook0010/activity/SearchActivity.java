/*
 * Lists every book read from the local database. Tapping one returns that book's id to the
 * starting activity under BOOK_ID with RESULT_OK and closes the screen. Leaving with back sets no
 * result.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mileno.B2BLib.ebook0010.adapter.BookSearchAdapter;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.DbController;

import java.util.ArrayList;

/**
 * 서재의 도서 중 하나를 고르는 화면. 고른 도서를 BOOK_ID 로 돌려준다 (일기 쓰기의 도서 선택).
 */
public class SearchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The database is opened, read once into a list and closed before any view exists, so the
		// list is all the screen ever shows.
		DbController bookDb = new DbController(this);
		bookDb.open();
		final ArrayList<Book> books = bookDb.getAllBooks();
		bookDb.closeDatabase();

		ListView listView = new ListView(this);
		listView.setAdapter(new BookSearchAdapter(this, books));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				// position indexes the same list the adapter was given, so row order and list
				// order always agree.
				result.putExtra("BOOK_ID", books.get(position).getId());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		setContentView(listView);
	}
}
