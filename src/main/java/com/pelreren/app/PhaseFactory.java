/*
 * Turns a phase ID into a newly constructed phase and logs which class it built. PHASE_ROOT builds
 * nothing, and any ID without a case logs an error, so both return null. PhaseDebug passes
 * PHASE_ROOT and PHASE_DEBUG to changePhase.
 */
package com.pelreren.app;

import com.pelreren.fw.Log;
import com.pelreren.fw.PhaseBase;

public class PhaseFactory
{
	/**
	 * The IDs differ only in their top byte. Each value must stay unique, because createPhase
	 * switches on them and duplicate case labels would not compile.
	 */
	public final static int PHASE_ROOT					= 0x00000000;
	public final static int PHASE_TITLE					= 0x01000000;
	public final static int PHASE_GAME					= 0x02000000;
	public final static int PHASE_MENU					= 0x03000000;
	public final static int PHASE_STAGE_SELECT			= 0x04000000;
	public final static int PHASE_HELP					= 0x05000000;
	public final static int PHASE_OPTION				= 0x06000000;
	public final static int PHASE_RESULT				= 0x07000000;
	public final static int PHASE_RECORD				= 0x08000000;
	public final static int PHASE_CONFIG				= 0x09000000;
	public final static int PHASE_RANKING				= 0x10000000;
	public final static int PHASE_TRIAL_END				= 0x11000000;
	public final static int PHASE_DEBUG					= 0x7F000000;
	
	/**
	 * Every successful call builds a new instance, so this method never hands back an earlier
	 * phase object.
	 */
	public static PhaseBase createPhase( int id )
	{
		PhaseBase phase = null;
		
		switch( id )
		{
		case PHASE_ROOT:
			break;
		case PHASE_TITLE:
			Log.i( String.format( "[PhaseFactory.createPhase] フェーズ生成 . PhaseTitle" ) );
			phase = new PhaseTitle();
			break;
		case PHASE_GAME:
			Log.i( String.format( "[PhaseFactory.createPhase] フェーズ生成 . PhaseGame" ) );
			phase = new PhaseGame();
			break;
		case PHASE_MENU:
			Log.i( String.format( "[PhaseFactory.createPhase] フェーズ生成 . PhaseMenu" ) );
			phase = new PhaseMenu();
			break;
		case PHASE_STAGE_SELECT:
			Log.i( String.format( "[PhaseFactory.createPhase] フェーズ生成 . PhaseStageSelect" ) );
			phase = new PhaseStageSelect();
			break;
		case PHASE_HELP:
			Log.i( String.format( "[PhaseFactory.createPhase] フェーズ生成 . PhaseHelp" ) );
			phase = new PhaseHelp();
			break;
		case PHASE_OPTION:
			Log.i( String.format( "[PhaseFactory.createPhase] フェーズ生成 . PhaseOption" ) );
			phase = new PhaseOption();
			break;
		case PHASE_RESULT:
			Log.i( String.format( "[PhaseFactory.createPhase] フェーズ生成 . PhaseResult" ) );
			phase = new PhaseResult();
			break;
		case PHASE_CONFIG:
			Log.i( String.format( "[PhaseFactory.createPhase] フェーズ生成 . PhaseConfig" ) );
			phase = new PhaseConfig();
			break;
		case PHASE_RECORD:
			Log.i( String.format( "[PhaseFactory.createPhase] フェーズ生成 . PhaseRecord" ) );
			phase = new PhaseRecord();
			break;
		case PHASE_RANKING:
			Log.i( String.format( "[PhaseFactory.createPhase] フェーズ生成 . PhaseRanking" ) );
			phase = new PhaseRanking();
			break;
		case PHASE_TRIAL_END:
			Log.i( String.format( "[PhaseFactory.createPhase] フェーズ生成 . PhaseTrialEnd" ) );
			phase = new PhaseTrialEnd();
			break;
		case PHASE_DEBUG:
			Log.i( String.format( "[PhaseFactory.createPhase] フェーズ生成 . PhaseDebug" ) );
			phase = new PhaseDebug();
			break;
		// An unknown ID leaves phase null, the same result as PHASE_ROOT but with an error logged.
		default:
			Log.e( "[PhaseFactory::createPhase] 定義されていないフェーズを作成しようとしました" );
		}
		
		return phase;
	}
}
