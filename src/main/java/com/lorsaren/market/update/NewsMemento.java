package com.lorsaren.market.update;

import com.garsanex.chart.model.NewsList;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 资讯备份
 */
public final class NewsMemento {

	/**
	 * The NewsView's clickAction, starting at -1 as in a fresh NewsView.
	 */
	public int 			clickAction			= -1;
	public int 			currentPosition = 0;
	public int 			pageCode 		= 0;

    public int 			newsType		= 0xf01;

	/**
	 * The read-state array comes back as cachedChecked; checkedStates holds the per-row Boolean list.
	 */
	public boolean[] 	cachedChecked = null;
	public String 		queryText 		= "";
	public String 		firstTag 		= "";
	public String 		secondTag 		= "";
	public Vector 		pageList		= null;
	public ArrayList 	checkedStates 			= null;
	public NewsList 		newsData		= null;

	@Override
	public final String toString() {
		StringBuilder s = new StringBuilder("【NewsMemento】");
		s.append("资讯类型：");
		// Any type other than 0xf01 or 0xf02 prints as related.
		switch(newsType) {
			case 0xf01: 
				s.append("新闻");
				break;
			case 0xf02:
				s.append("商品");
			    break;
			default:
				s.append("关联");
				break;
		}
		s.append(" 界面标识：").append(clickAction);
		s.append(" 当前位置：").append(currentPosition);
		s.append(" 资讯内容：").append(queryText);
		s.append(" \n标题1：").append(firstTag);
		s.append(" 标题2：").append(secondTag);
		return s.toString();
	}
}
