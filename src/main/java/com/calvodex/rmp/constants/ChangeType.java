/*
 * Each change kind has an id and a mask bit of 1 << id, so a set of changes is stored as one int
 * with those bits OR-ed together; for example Created plus Deleted is 2 + 8 = 10. The static
 * helpers either decode such masks through NumberUtil, bounded by highValue, or test a single bit.
 */
package com.calvodex.rmp.constants;

import com.calvodex.me.util.NumberUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Arrays;

public enum ChangeType {

	Modified(0),	
	Created(1),
	Added(2),
	Deleted(3),
	Moved(4),
	Renamed(5),
	Recycled(6),
	ReAdded(7),
	UnTracked(8);

	public int id;
	public int maskValue;
	public static int highValue = -1;

	static {
		ChangeType[] values = values();
		highValue = values[values.length-1].id;
	} 

	ChangeType(int id){
		this.id = id;
		this.maskValue = (1 << id);
	}

	public static Integer[] getChangeTypeIdsFromMaskedValue(Integer changeTypeMask){
		return NumberUtil.getOnePosition(changeTypeMask, highValue);
	}

	public static int getMaxChangeTypeId(int changeTypeMask) {
		return NumberUtil.getMaxSetBit(changeTypeMask, highValue);
	}

	public static int getMaxChangeTypeMaskValue(int changeTypeMask) {
		return NumberUtil.getMaxSetBitMaskValue(changeTypeMask, highValue);
	}
	
	public static boolean isDeleted(int maskValue){
		if((maskValue & Deleted.maskValue) == Deleted.maskValue){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the first decoded id that is not Added, ReAdded or UnTracked. If none remains, or
	 * decoding fails, it returns 0, which is the Modified id; for example mask 4 (Added only)
	 * gives 0.
	 */
	public static int getActualChangeType(int changeType){
		try{
			Integer[] changetypes = NumberUtil.getOnePosition(changeType, highValue);
			for(int i=0; i< changetypes.length;i++){
				if(changetypes[i] != ChangeType.Added.id 
						&& changetypes[i] != ChangeType.ReAdded.id
						&& changetypes[i] != ChangeType.UnTracked.id){
					return changetypes[i];
				}
			}
		} catch(Exception e){
			LogWriter.general.warning(String.format("ChangeType.getActualChangeType %s",e));
		}
		return 0;
	}
	
	/**
	 * Turns the mask into a flag array indexed by change id, with 1 where the bit is set; for
	 * example mask 10 sets slots 1 and 3.
	 */
	public static int[] getActualChangeTypes(int changeType){
		try{
			Integer[] changetypes = NumberUtil.getOnePosition(changeType, highValue);
			// Array length is highValue + 1, so every id up to UnTracked (id 8) has its own
			// slot.
			int[] returnChangeTypes = new int[highValue + 1];
			Arrays.fill(returnChangeTypes, 0);
			for(int i=0; i< changetypes.length;i++){
				returnChangeTypes[changetypes[i]] = 1;
			}
			return returnChangeTypes;
		} catch(Exception e){
			LogWriter.general.warning(String.format("ChangeType.getActualChangeType %s",e));
		}
		return new int[highValue];
	}
	
	/**
	 * True when the mask holds Added, ReAdded or Created, for example mask 2 (Created) or mask 128
	 * (ReAdded).
	 */
	public static boolean IsObjectAdded(int changeType){
		try{
			Integer[] changetypes = NumberUtil.getOnePosition(changeType, highValue);
			for(int i=0; i< changetypes.length;i++){
				if(changetypes[i] == ChangeType.Added.id 
						|| changetypes[i] == ChangeType.ReAdded.id 
						|| changetypes[i] == ChangeType.Created.id){
					return true;
				}
			}
		} catch(Exception e){
			LogWriter.general.warning(String.format("ChangeType.getActualChangeType %s",e));
		}
		return false;
	}
	
	
	public static boolean isCreated(int maskValue){
		if((maskValue & Created.maskValue) == Created.maskValue){
			return true;
		}
		return false;
	}
	
	public static boolean isRecycled(int maskValue){
		if((maskValue & Recycled.maskValue) == Recycled.maskValue){
			return true;
		}
		return false;
	}
}
