/*
 * Keeps the two player nicknames and the unlock code in three RMS record stores of one record
 * each, cached in memory behind one shared instance. The constructor opens or creates the stores
 * and seeds defaults on first run; otherwise it reads each store's first record and validates the
 * stored code. Setters change the cached value, then overwrite the same record by its remembered
 * id. close releases the stores and clears the instance, so the next getInstance reopens them.
 */
package garden.of.love;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameData {
	private RecordStore maleRecordStore;
	private RecordStore femaleRecordStore;
	private RecordStore unlockRecordStore;
	private static String MALE_STORE_NAME = "MALE";
	private static String FEMALE_STORE_NAME = "FEMALE";
	private static String UNLOCK_STORE_NAME = "UNLOCKKEY";
	/**
	 * Ids of the single record in each store, kept so the setters overwrite that record instead of
	 * adding new ones.
	 */
	private int maleRecordId;
	private int femaleRecordId;
	private int unlockRecordId;
	private String maleNick;
	private String femaleNick;
	private String unlockCode;
	private boolean unlocked;
	/**
	 * Created eagerly when the class loads; it is only rebuilt after close has set it to null.
	 */
	private static GameData instance=new GameData();
	private GameData(){
		unlocked=false;
		try{
			// Passing true creates each store if it does not exist. If any open fails, the catch
			// only prints it, and the stores opened after it stay null.
			maleRecordStore=RecordStore.openRecordStore(MALE_STORE_NAME, true);
			femaleRecordStore=RecordStore.openRecordStore(FEMALE_STORE_NAME, true);
			unlockRecordStore=RecordStore.openRecordStore(UNLOCK_STORE_NAME, true);
			if(maleRecordStore.getNumRecords()==0){
				maleNick="Romeo";
				maleRecordId=maleRecordStore.addRecord(maleNick.getBytes(), 0, maleNick.getBytes().length);
			} else{
				// The enumeration order is unspecified, but only one record is ever written per
				// store, so the first id found is that record.
				RecordEnumeration re=maleRecordStore.enumerateRecords(null, null, false);
				if(re.hasNextElement()){
					maleRecordId=re.nextRecordId();
					maleNick=new String(maleRecordStore.getRecord(maleRecordId));
				}
				re.destroy();
			}
			if(femaleRecordStore.getNumRecords()==0){
				femaleNick="Juliet";
				femaleRecordId=femaleRecordStore.addRecord(femaleNick.getBytes(), 0, femaleNick.getBytes().length);
			} else{
				RecordEnumeration re=femaleRecordStore.enumerateRecords(null, null, false);
				if(re.hasNextElement()){
					femaleRecordId=re.nextRecordId();
					femaleNick=new String(femaleRecordStore.getRecord(femaleRecordId));
				}
				re.destroy();
			}
			if(unlockRecordStore.getNumRecords()==0){
				unlockCode="Trial";
				unlockRecordId=unlockRecordStore.addRecord(unlockCode.getBytes(), 0, unlockCode.getBytes().length);
			} else{
				RecordEnumeration re=unlockRecordStore.enumerateRecords(null, null, false);
				if(re.hasNextElement()){
					unlockRecordId=re.nextRecordId();
					unlockCode=new String(unlockRecordStore.getRecord(unlockRecordId));
					// The only place the flag is restored at startup; a seeded "Trial" code has
					// five characters, so it leaves the game locked.
					unlocked=isValidUnlockCode(unlockCode);
				}
				re.destroy();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	public static GameData getInstance(){
		if(instance==null){
			instance=new GameData();
		}
		return instance;
	}
	public final void setMaleNick(String nick){
		try {
			// The cached nick changes before the write, so it stays changed even if persisting
			// fails and the exception is only printed.
			maleNick = nick;
			maleRecordStore.setRecord(maleRecordId, nick.getBytes(), 0, nick.getBytes().length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public final String getMaleNick(){
		return maleNick;
	}
	public final void setFemaleNick(String nick){
		try{
			femaleNick=nick;
			femaleRecordStore.setRecord(femaleRecordId, nick.getBytes(), 0, nick.getBytes().length);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	public final String getFemaleNick(){
		return femaleNick;
	}

	public final void unlock(String unlockcode){
		if(!isValidUnlockCode(unlockcode)){
			// Nothing is stored or flagged on rejection; GameFlow catches this exception to show
			// its failure alert.
			throw new IllegalArgumentException("Invalid unlock code");
		}
		try{
			unlockCode=unlockcode;
			unlocked=true;
			unlockRecordStore.setRecord(unlockRecordId, unlockcode.getBytes(), 0, unlockcode.getBytes().length);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	final void close(){
		try {
			maleRecordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e1) {
			e1.printStackTrace();
		} catch (RecordStoreException e1) {
			e1.printStackTrace();
		}
		try {
			femaleRecordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		try {
			unlockRecordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		// Dropping the instance lets getInstance build a fresh one with reopened stores.
		instance=null;
	}

	/*
	 * A valid code has six digits, ends with the first five digits modulo 7,
	 * and the digit at the position named by the first digit must be prime
	 * and differ by at most 4 from the sum of the other digits in positions 2 to 5.
	 */
	private static boolean isValidUnlockCode(String unlockCode){
		try{
			// Any malformed input, such as null, a non-digit or a first digit of 0 or 7 to 9 that
			// makes the substring go out of range, throws and falls to the catch, which returns
			// false.
			if(unlockCode.length()!=6)
				return false;
			// Example: for a code starting "12345", 12345 % 7 is 4, so its last character must be
			// "4". Since the remainder is 0 to 6, a last digit of 7, 8 or 9 never passes.
			int chk=Integer.parseInt(unlockCode.substring(0, 5))%7;
			if(!unlockCode.endsWith(String.valueOf(chk)))
				return false;
			String prime="2357";
			int p=Integer.parseInt(unlockCode.substring(0, 1));
			String pc=unlockCode.substring(p-1,p);
			// Example: a first digit of 1 points at itself, and "1" is not in "2357", so such
			// codes fail here.
			if(prime.indexOf(pc)<0)
				return false;
			int total=0;
			for(int i=2;i<6;i++){
				if(i==p)
					continue;
				total+=Integer.parseInt(unlockCode.substring(i-1,i));
			}
			int check=Integer.parseInt(pc);
			if(Math.abs(total-check)>4)
				return false;
			else
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	public final boolean isUnlocked(){
		return unlocked;
	}
}
