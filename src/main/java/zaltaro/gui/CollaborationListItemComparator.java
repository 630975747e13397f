package zaltaro.gui;

import java.util.Comparator;

import zaltaro.Utils;

/**
 * Sort types 0..7 come in pairs, even then odd reversed. Any other value keeps 0, newest update
 * first.
 */
public class CollaborationListItemComparator implements Comparator<CollaborationListItem> {

	private int sorttype = Utils.LIST_SORT_DATE_RECENT;
	
	public CollaborationListItemComparator(int newSort){
		if( newSort>=Utils.LIST_SORT_DATE_RECENT && newSort<=Utils.LIST_SORT_RATE_WORST )
			sorttype = newSort;
	}
	
	public int compare(CollaborationListItem lhs, CollaborationListItem rhs) {
		int ret = 0;
		
		switch(sorttype){
			case Utils.LIST_SORT_DATE_RECENT:			// 更新時間 正順
				// Returns -1 when lhs is later, so newer dates sort first. The best-rating sort
				// likewise puts higher ratings first.
				ret = lhs.date.after(rhs.date) ? -1 : (lhs.date.before(rhs.date) ? 1:0);
				break;
			case Utils.LIST_SORT_DATE_OLD:			// 更新時間 逆順
				ret = rhs.date.after(lhs.date) ? -1 : (rhs.date.before(lhs.date) ? 1:0);
				break;
			case Utils.LIST_SORT_TITLE_AZ:			// ドキュメント名　正順
				ret = lhs.title.compareToIgnoreCase(rhs.title);
				break;
			case Utils.LIST_SORT_TITLE_ZA:			// ドキュメント名　逆順
				ret = rhs.title.compareToIgnoreCase(lhs.title);	
				break;
			case Utils.LIST_SORT_AUTH_AZ:			// 作者　正順
				ret = lhs.author.compareToIgnoreCase(rhs.author);
				break;
			case Utils.LIST_SORT_AUTH_ZA:			// 作者　逆順
				ret = rhs.author.compareToIgnoreCase(lhs.author);
				break;
			case Utils.LIST_SORT_RATE_BEST:			// 評価 正順
				ret = lhs.rateValue > rhs.rateValue ? -1 : (lhs.rateValue == rhs.rateValue ? 0:1);
				break;
			case Utils.LIST_SORT_RATE_WORST:			// 評価 逆順
				ret = rhs.rateValue > lhs.rateValue ? -1 : (rhs.rateValue == lhs.rateValue ? 0:1);
				break;
			default:
				ret = 0;
				break;
		}

		return ret;
	}

}
