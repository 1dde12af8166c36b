/*
 * Reconciles one entity table between a local SQLite table, named by the last path segment of
 * legacyUri, and the content-provider table at dgtUri, in up to three passes. The first pass walks
 * every provider row. A row without a uuid is matched to a legacy row, first by created time and
 * then by content, and either takes the legacy uuid or gets a random one. A row with a uuid is
 * overwritten from its legacy twin, or deleted when the twin is gone, depending on the
 * SyncMetaData times and resolution. The second pass batch-inserts recent legacy rows that the
 * provider lacks, and the third, for goals and tasks only, maps legacy parent ids to provider ids
 * through their uuids. Cancellation is polled per row and between passes, and any open cursor is
 * closed before returning.
 */
package com.dg.gtd.vp.sync.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dg.gtd.android.commons.provider.ProviderContract;
import com.dg.gtd.android.commons.provider.TableColumn;
import com.dg.gtd.android.commons.sync.Resolution;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.vp.sync.SyncMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds no state of its own: every method is static and works only on its arguments, so concurrent
 * calls share nothing here.
 */
public class LegacySyncGenerics {

	/** Classe tag */
	private static final String TAG = LegacySyncGenerics.class.getSimpleName();

	/**
	 * Executa sincronização entre banco legado e o VP!
	 * 
	 * @param context
	 * @param progressStepManager
	 * @param database
	 * @param metadata
	 * @param tableColumnClass
	 * @param dgtProjection
	 * @param legacyUri
	 * @param dgtUri
	 */
	public static void doSync(final Context context, final LegacySyncManager progressStepManager,
			final SQLiteDatabase database, final SyncMetaData metadata, final Class tableColumnClass,
			final String[] dgtProjection, final Uri legacyUri, final Uri dgtUri) {
		// Start time is used only for the duration logged at the end.
		final long startSingleSync = System.currentTimeMillis();
		// The legacy query reads every column of the table class, so LegacyToDgtMapper always
		// receives a full row.
		final String[] legacyProjection = TableColumn.columnNames(tableColumnClass);
		// divide os registros do dgtLegacy entre os que tem uuid e não tem
		// uuid...
		boolean firstSync = metadata.getPrefPrevSyncStartTime() == 0;
		// tira registros com flag deletado, menos do tasknote...
		if (tableColumnClass != TableColumn.TasknoteColumns.class) {
			// Provider rows flagged deleted are purged before any matching, so neither later pass
			// sees them; the task-note table is the one exception.
			final int deletedVpEntries = context.getContentResolver().delete(dgtUri, " deleted > 0", null);
			if (deletedVpEntries > 0) {
				Log.i(TAG, String.format("DGT VP: L17: Deleted %s DGT records marked deleted", deletedVpEntries));
			}
		}
		// No cursor is open yet, so returning here needs no cleanup.
		if (progressStepManager.isCancelled())
		{
			return;
		}
		// Captured once and reused as the "modified > ?" threshold of both later legacy queries.
		Long lowestSyncTime = metadata.getLowestSyncTime();
		// Full scan of the provider table with no selection; every row is visited once.
		Cursor dgtQueryCursor = context.getContentResolver().query(dgtUri, dgtProjection, null, null, null);
		if (dgtQueryCursor != null) {
			if (dgtQueryCursor.moveToFirst()) {
				// Sets the step total to the provider row count before the loop reports positions.
				progressStepManager.updateStepProgress(dgtQueryCursor.getCount(), 0);
				do {
					if (progressStepManager.isCancelled())
					{
						// Cursor is closed before the early return.
						dgtQueryCursor.close();
						return;
					}
					progressStepManager.updateStepProgress(dgtQueryCursor.getPosition());
					final String dgtUuid = dgtQueryCursor.getString(dgtQueryCursor.getColumnIndex(TableColumn.CommonColumns.uuid.name()));
					final Long dgtId = dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(TableColumn.CommonColumns._id.name()));
					// A null or empty uuid means the row was never linked, so a legacy twin is
					// searched for instead of looked up by uuid.
					if (TextUtils.isEmpty(dgtUuid)) {
						Long created = dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(Task.Column.CREATED.value()));
						// First attempt: the exact created timestamp, bound as its decimal string.
						Cursor legacyEntityCursor = database.query(legacyUri.getLastPathSegment(), legacyProjection, "created = ?", new String[] { created.toString() }, null, null, null);
						// With no created match, the empty cursor is closed before the variable is
						// reused for a content match.
						if (legacyEntityCursor == null || !legacyEntityCursor.moveToFirst()) {
							if (legacyEntityCursor != null) {
								legacyEntityCursor.close();
							}
							String title = dgtQueryCursor.getString(dgtQueryCursor.getColumnIndex(TableColumn.CommonColumns.title.name()));
							// The content match is chosen by table: notebook pages by title and
							// note; tasks by title, note, type, status, completed and due date;
							// every other table by title alone.
							if (tableColumnClass == TableColumn.NotebookColumns.class) {
								String note = dgtQueryCursor.getString(dgtQueryCursor.getColumnIndex(NotebookPage.Column.NOTE.value()));
								legacyEntityCursor = database.query(legacyUri.getLastPathSegment(), legacyProjection, "title = ? AND note = ?", new String[] { title, note }, null, null, null);
							} else if (tableColumnClass == TableColumn.TaskColumns.class) {
								String note = dgtQueryCursor.getString(dgtQueryCursor.getColumnIndex(Task.Column.NOTE.value()));
								Integer type = dgtQueryCursor.getInt(dgtQueryCursor.getColumnIndex(Task.Column.TYPE.value()));
								Integer status = dgtQueryCursor.getInt(dgtQueryCursor.getColumnIndex(Task.Column.STATUS.value()));
								Long completed = dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(Task.Column.COMPLETED.value()));
								Long dueDate = dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(Task.Column.DUE_DATE.value()));
								// The numbers are bound as strings, so a pending task is matched
								// with completed bound as "0".
								legacyEntityCursor = database.query(legacyUri.getLastPathSegment(), legacyProjection, "title = ? AND note = ? AND type = ? AND status = ? AND completed = ? AND due_date = ?", new String[] { title, note, type.toString(), status.toString(), completed.toString(),
										dueDate.toString() }, null, null, null);
							} else {
								legacyEntityCursor = database.query(legacyUri.getLastPathSegment(), legacyProjection, "title = ?", new String[] { title }, null, null, null);
							}
						}
						// From here legacyEntityCursor holds the created match if one was found,
						// else the content match.
						if (legacyEntityCursor != null) {
							// The legacy uuid is adopted only on a first sync (previous start time
							// 0) and only when exactly one legacy row matched. For example, two
							// legacy rows sharing the title "Inbox" give a count of 2 and fall to
							// the random-uuid branch.
							if (legacyEntityCursor.moveToFirst() && legacyEntityCursor.getCount() == 1 && firstSync) {
								// não existe ainda no dbUpload nenhum
								// registro ainda
								String legacyUuid = legacyEntityCursor.getString(legacyEntityCursor.getColumnIndex(TableColumn.CommonColumns.uuid.name()));
								ContentValues values = new ContentValues();
								values.put(TableColumn.CommonColumns.uuid.name(), legacyUuid);
								// The uuid is written by _id because the provider row has no uuid
								// yet to select on.
								context.getContentResolver().update(dgtUri, values, TableColumn.CommonColumns._id.name() + " = ?", new String[] { dgtId.toString() });
								// Equal modified times mean the contents agree, so only the uuid
								// changes.
								if (dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(TableColumn.CommonColumns.modified.name())) != legacyEntityCursor.getLong(legacyEntityCursor.getColumnIndex(TableColumn.CommonColumns.modified.name()))) {
									// só atualiza se for diferente...
									if (dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(TableColumn.CommonColumns.modified.name())) > legacyEntityCursor.getLong(legacyEntityCursor.getColumnIndex(TableColumn.CommonColumns.modified.name()))
											&& (metadata.getResolution() == Resolution.MostRecentValues || metadata.getResolution() == Resolution.LocalValues)) {
										// INGNORA COMO LOCAL ESTIVESSE
										// VAZIO...
									} else {
										// atualiza no banco DGT sobrescrevendo o local, continua sendo o local, só que vai ter um mesmo ID
										// do gts
										ContentValues entityValues = LegacyToDgtMapper.getValues(context, database, tableColumnClass, legacyEntityCursor);
										// The update selects by _id, so the row keeps its provider
										// id and now carries the legacy content.
										context.getContentResolver().update(dgtUri, entityValues, TableColumn.CommonColumns._id.name() + " = ?", new String[] { dgtId.toString() });
									}
								}
							} else {
								// nenhum ou múltiplos do mesmo tipo, não pode unificar
								String newUuid = UUID.randomUUID().toString();
								// Zero matches, several matches, or a non-first sync: a fresh
								// random uuid is assigned, so the row is never left without one.
								ContentValues values = new ContentValues();
								values.put(TableColumn.CommonColumns.uuid.name(), newUuid);
								context.getContentResolver().update(dgtUri, values, TableColumn.CommonColumns._id.name() + " = ?", new String[] { dgtId.toString() });
							}
							// Closes whichever match cursor ended up in the variable.
							legacyEntityCursor.close();
						}
					} else {
						// A linked row is looked up in the legacy table by its uuid.
						Cursor legacyEntityCursor = database.query(legacyUri.getLastPathSegment(), legacyProjection, TableColumn.CommonColumns.uuid.name() + " = ?", new String[] { dgtUuid }, null, null, null);
						if (legacyEntityCursor != null) {
							if (legacyEntityCursor.moveToFirst()) {
								// Only a legacy row modified after the previous local sync can
								// overwrite the provider row.
								if (legacyEntityCursor.getLong(legacyEntityCursor.getColumnIndex(TableColumn.CommonColumns.modified.name())) > metadata.getPrevLocalSyncTime()) {
									// An overwrite needs differing modified times, localWins
									// false, and one of: no lowest sync time, a provider row
									// modified no later than it, or a resolution other than
									// LocalValues. Example: lowest 1000, provider modified 1500,
									// LocalValues gives no overwrite.
									if (dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(TableColumn.CommonColumns.modified.name())) != legacyEntityCursor.getLong(legacyEntityCursor.getColumnIndex(TableColumn.CommonColumns.modified.name()))
											&& (localWins(tableColumnClass, metadata, dgtQueryCursor, legacyEntityCursor) == false && (metadata.getLowestSyncTime() <= 0 || dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(TableColumn.CommonColumns.modified.name())) <= metadata.getLowestSyncTime() || metadata.getResolution() != Resolution.LocalValues))) {
										ContentValues entityValues = LegacyToDgtMapper.getValues(context, database, tableColumnClass, legacyEntityCursor);
										context.getContentResolver().update(dgtUri, entityValues, TableColumn.CommonColumns._id.name() + " = ?", new String[] { dgtId.toString() });
									}
								}
							} else {
								/*
								 * No legado não existe mais mais entidade de mesmo dgtUuid do DGT do Android
								 */
								// só trata quem não foi criado entre a última
								// sync e o início desta
								long dgtCreated = dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(TableColumn.CommonColumns.created.name()));
								// The legacy twin is gone. Provider rows created strictly between
								// the previous local sync and this sync's start are left alone.
								// Example: with prev 100 and current 200, created 150 is skipped
								// and created 50 is checked.
								if (dgtCreated <= metadata.getPrevLocalSyncTime() || dgtCreated >= metadata.getCurrentSyncStartTime()) {
									long dgtModified = dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(TableColumn.CommonColumns.modified.name()));
									// A row modified inside the open window (prev, current)
									// changed since the last sync, so the resolution decides its
									// fate. A row modified outside that window is deleted outright
									// in the else branch.
									if (dgtModified > metadata.getPrevLocalSyncTime() && dgtModified < metadata.getCurrentSyncStartTime()) {
										
										/*
										 * significa que existe no dgt, mas foi excluído no gts
										 */
										
										if (metadata.getResolution() == Resolution.MostRecentValues || metadata.getResolution() == Resolution.LocalValues) {
											/*
											 * Vai deixar no local com mesmo uuid, o dgt não desobedece...
											 */
											Log.i(TAG, String.format("DGT VP L8: Force insert DGT record into VP %s", dgtUuid));
										} else {
											// excluído define regra de conflito servidor
											Log.i(TAG, String.format("L9: Delete DGT record %s", dgtUuid));
											// With CloudValues, the legacy deletion wins and the
											// provider row is removed by uuid.
											context.getContentResolver().delete(dgtUri, TableColumn.CommonColumns.uuid.name() + " = ?", new String[] { dgtUuid });
										}
										
									} else {
										Log.i(TAG, String.format("L10: Delete DGT record %s", dgtUuid));
										// The row was not touched since the last sync, so the
										// legacy deletion applies regardless of resolution.
										context.getContentResolver().delete(dgtUri, TableColumn.CommonColumns.uuid.name() + " = ?", new String[] { dgtUuid });
									}
								}
							}
							// Closes the per-row uuid lookup before the next provider row.
							legacyEntityCursor.close();
						}
					}
				} while (dgtQueryCursor.moveToNext());
			}
			// Closes the provider scan once the first pass has finished.
			dgtQueryCursor.close();
		}
		// Cancellation checkpoint between the first and second pass.
		if (progressStepManager.isCancelled())
		{
			return;
		}
		// de entidade do legado para o DGT VP
		Cursor legacyQueryCursor = database.query(legacyUri.getLastPathSegment(), legacyProjection, "modified > ?", (new String[] { lowestSyncTime.toString() }), null, null, null);
		// The second pass reads legacy rows modified after lowestSyncTime and inserts those the
		// provider lacks.
		if (legacyQueryCursor != null) {
			// The buffer is flushed at 100 entries and once more after the loop.
			List<ContentValues> values = new ArrayList<ContentValues>();// acumula os registros para inserção em lote
			if (legacyQueryCursor.moveToFirst()) {
				progressStepManager.updateStepProgress(legacyQueryCursor.getCount(), 0);
				do {
					// Progress is reported with the total and the position on every row.
					progressStepManager.updateStepProgress(legacyQueryCursor.getCount(), legacyQueryCursor.getPosition());
					if (progressStepManager.isCancelled())
					{
						legacyQueryCursor.close();
						return;
					}
					String legacyEntityUuid = legacyQueryCursor.getString(legacyQueryCursor.getColumnIndex(TableColumn.CommonColumns.uuid.name()));
					// Only a legacy row with no provider row of the same uuid is a candidate for
					// insertion.
					Cursor dgtEntityCursor = context.getContentResolver().query(dgtUri, dgtProjection, TableColumn.CommonColumns.uuid.name() + " = ?", new String[] { legacyEntityUuid }, null);
					if (dgtEntityCursor != null) {
						if (!dgtEntityCursor.moveToFirst()) {
							long legacyCreated = legacyQueryCursor.getLong(legacyQueryCursor.getColumnIndex(TableColumn.CommonColumns.created.name()));
							// criado antes das últimas syncs ou depois do início desta:
							// só insere se foi modificado no intervalo e a regra permitir
							if (legacyCreated <= metadata.getLowestSyncTime() && legacyCreated <= metadata.getPrevLocalSyncTime() || legacyCreated >= metadata.getCurrentSyncStartTime()) {
								long legacyModified = legacyQueryCursor.getLong(legacyQueryCursor.getColumnIndex(TableColumn.CommonColumns.modified.name()));
								// Example: lowest 100, prev 120, current 200; created 90 and
								// modified 110 inserts with CloudValues but not with LocalValues.
								if ((legacyModified > metadata.getLowestSyncTime() || legacyModified > metadata.getPrevLocalSyncTime()) && legacyModified < metadata.getCurrentSyncStartTime()
										&& (metadata.getResolution() == Resolution.MostRecentValues || metadata.getResolution() == Resolution.CloudValues)) {
									ContentValues entityValues = LegacyToDgtMapper.getValues(context, database, tableColumnClass, legacyQueryCursor);
									values.add(entityValues);
								}
							} else {
								ContentValues entityValues = LegacyToDgtMapper.getValues(context, database, tableColumnClass, legacyQueryCursor);
								values.add(entityValues);
							}
						}
						// Closes the uuid lookup whether or not a row was found.
						dgtEntityCursor.close();
					}
					// At most one entry is added per row and the buffer is cleared after each
					// flush, so the size reaches exactly 100 and never skips past it.
					if (values.size() == 100) {
						context.getContentResolver().bulkInsert(dgtUri, values.toArray(new ContentValues[0]));
						values.clear();
					}
				} while (legacyQueryCursor.moveToNext());
				// Flushes the remaining entries once the loop has ended.
				if (values.size() > 0) {
					context.getContentResolver().bulkInsert(dgtUri, values.toArray(new ContentValues[0]));
					values.clear();
				}
			}
			// Closes the second-pass cursor.
			legacyQueryCursor.close();
		}
		// Cancellation checkpoint before parent resolution.
		if (progressStepManager.isCancelled())
		{
			return;
		}
		// Parent links run after the inserts so that parent rows already exist in the provider
		// with their _id. The same legacy rows are read again.
		if (tableColumnClass == TableColumn.GoalColumns.class) {
			// resolve parent, é um bulk update...
			Cursor goalLegacyCursor = database.query(legacyUri.getLastPathSegment(), legacyProjection,
					"modified > ?", (new String[] { lowestSyncTime.toString() }), null, null, null);// limita o volume em memória com lowestSyncTime
			if (goalLegacyCursor != null) {
				// Position -1 makes the first moveToNext land on row 0.
				goalLegacyCursor.moveToPosition(-1);
				while (goalLegacyCursor.moveToNext()) {
					if (progressStepManager.isCancelled())
					{
						goalLegacyCursor.close();
						return;
					}
					long parentId = goalLegacyCursor.getLong(goalLegacyCursor.getColumnIndex(TableColumn.GoalColumns.parent_id.name()));
					// A parent_id of 0 or less means no parent, so nothing is written.
					if (parentId > 0) {
						String legacyUuid = goalLegacyCursor.getString(goalLegacyCursor.getColumnIndex(TableColumn.CommonColumns.uuid.name()));
						resolveParent(context, database, legacyUuid, parentId, legacyUri, dgtUri);
					}
				}
				// Closes the goal cursor after the parent updates.
				goalLegacyCursor.close();
			}
		} else if (tableColumnClass == TableColumn.TaskColumns.class) {
			// resolve parent, é um bulk update...
			Cursor taskLegacyCursor = database.query(legacyUri.getLastPathSegment(), legacyProjection,
					"modified > ?", (new String[] { lowestSyncTime.toString() }), null, null, null);// limita o volume em memória com lowestSyncTime
			if (taskLegacyCursor != null) {
				taskLegacyCursor.moveToPosition(-1);
				while (taskLegacyCursor.moveToNext()) {
					if (progressStepManager.isCancelled())
					{
						taskLegacyCursor.close();
						return;
					}
					long parentId = taskLegacyCursor.getLong(taskLegacyCursor.getColumnIndex(TableColumn.TaskColumns.parent_id.name()));
					if (parentId > 0) {
						String legacyUuid = taskLegacyCursor.getString(taskLegacyCursor.getColumnIndex(TableColumn.CommonColumns.uuid.name()));
						// For tasks, the parent table name comes from ProviderContract.Task's URI
						// rather than from legacyUri.
						resolveParent(context, database, legacyUuid, parentId, ProviderContract.Task.getContentUri("com.dg.gtd.vp"), dgtUri);
					}
				}
				// Closes the task cursor after the parent updates.
				taskLegacyCursor.close();
			}
		}
		// Logs the table class and the elapsed milliseconds.
		Log.i(TAG, String.format("DGT VP: Sync %s %s ms.", tableColumnClass.getSimpleName(), System.currentTimeMillis() - startSingleSync));
	}

	/**
	 * Maps the legacy parent _id to its uuid, then to the provider _id with that uuid, and writes
	 * it into the child row. If either lookup misses, parentDgtId stays null and updateParent
	 * writes nothing.
	 */
	private static void resolveParent(Context context, SQLiteDatabase database, final String legacyUuid, final long parentId, final Uri tableLegacyUri, final Uri dgtUri) {
		Cursor parentLegacyCursor = database.query(tableLegacyUri.getLastPathSegment(), new String[] { TableColumn.CommonColumns.uuid.name() }, "_id = ?", new String[] { Long.toString(parentId) }, null, null, null);
		String parentLegacyUuid = null;
		if (parentLegacyCursor != null) {
			if (parentLegacyCursor.moveToNext()) {
				// Column 0 is the only projected column, the uuid.
				parentLegacyUuid = parentLegacyCursor.getString(0);
			}
			parentLegacyCursor.close();
		}
		Long parentDgtId = null;
		if (parentLegacyUuid != null) {
			// agora busca no dgt o id do entidade do dgt VP
			Cursor queryParent = context.getContentResolver().query(dgtUri, new String[] { TableColumn.CommonColumns._id.name() }, "uuid = ?", new String[] { parentLegacyUuid }, null);
			if (queryParent != null) {
				if (queryParent.moveToNext()) {
					parentDgtId = queryParent.getLong(0);
				}
				queryParent.close();
			}
		}
		// finalmente o update do parentId no DGT VP
		updateParent(context, legacyUuid, parentDgtId, dgtUri, Goal.Column.PARENT.value());
	}

	/**
	 * Retorna o id no DGT da entidade pai de id legado parentId, ou 0 se não encontrada.
	 */
	protected static long resolveParent(Context context, SQLiteDatabase database, final String legacyUuid, final long parentId, final Uri tableLegacyUri, final Uri entityUri, final Uri dgtUri) {
		// Makes the same two lookups as the private variant but returns the provider id instead of
		// writing it: 0 when either the legacy parent or its provider row is missing.
		Cursor parentLegacyCursor = database.query(tableLegacyUri.getLastPathSegment(), new String[] { TableColumn.CommonColumns.uuid.name() }, "_id = ?", new String[] { Long.toString(parentId) }, null, null, null);
		String parentLegacyUuid = null;
		if (parentLegacyCursor != null) {
			if (parentLegacyCursor.moveToNext()) {
				parentLegacyUuid = parentLegacyCursor.getString(0);
			}
			parentLegacyCursor.close();
		}
		if (parentLegacyUuid != null) {
			Cursor queryParent = context.getContentResolver().query(dgtUri, new String[] { TableColumn.CommonColumns._id.name() }, "uuid = ?", new String[] { parentLegacyUuid }, null);
			if (queryParent != null) {
				if (queryParent.moveToNext()) {
					long parentDgtId = queryParent.getLong(0);
					// The cursor is closed before the early return on a hit.
					queryParent.close();
					return parentDgtId;
				}
				queryParent.close();
			}
		}
		return 0L;
	}

	/**
	 * A null parentId means no update; otherwise the id is stored as its decimal string in the
	 * named column of the row with the given uuid.
	 */
	private static void updateParent(Context context, String uuid, Long parentId, Uri dgtUri, String updateColumnName) {
		if (parentId != null) {
			ContentValues values = new ContentValues();
			values.put(updateColumnName, parentId.toString());
			context.getContentResolver().update(dgtUri, values, "uuid = ? AND ? != ?", new String[] { uuid, updateColumnName, parentId.toString() });
		}
	}

	/**
	 * 
	 * @param tableColumnClass
	 * @param metadata
	 * @param dgtQueryCursor
	 * @param legacyQueryCursor
	 * @return
	 */
	private static boolean localWins(final Class tableColumnClass, final SyncMetaData metadata, final Cursor dgtQueryCursor, final Cursor legacyQueryCursor) {
		// Only for tasks, and only when lowestSyncTime is positive and the provider row was
		// modified after it, does completion state come first. Legacy pending with provider
		// completed means the provider wins; legacy completed with provider pending means the
		// legacy wins. Other cases fall back to localWinsConflictRule. Example: legacy completed 0
		// and provider completed 900 give true.
		boolean localWins = false;
		if (tableColumnClass == TableColumn.TaskColumns.class) {
			// IMP! Somente pendentes, depois das concluídas, sobrecrever dados
			// do local!
			if (metadata.getLowestSyncTime() > 0 && dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(TableColumn.CommonColumns.modified.name())) > metadata.getLowestSyncTime()) {
				if (legacyQueryCursor.getLong(legacyQueryCursor.getColumnIndex(TableColumn.TaskColumns.completed.name())) == 0) {
					if (dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(TableColumn.TaskColumns.completed.name())) > 0) {
						localWins = true;
					} else {
						localWins = localWinsConflictRule(metadata, dgtQueryCursor, legacyQueryCursor);
					}
				} else if (dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(TableColumn.TaskColumns.completed.name())) == 0) {
					if (legacyQueryCursor.getLong(legacyQueryCursor.getColumnIndex(TableColumn.TaskColumns.completed.name())) > 0) {
						localWins = false;
					} else {
						localWins = localWinsConflictRule(metadata, dgtQueryCursor, legacyQueryCursor);
					}
				} else {
					localWins = localWinsConflictRule(metadata, dgtQueryCursor, legacyQueryCursor);
				}
			} else {
				localWins = localWinsConflictRule(metadata, dgtQueryCursor, legacyQueryCursor);
			}
		} else {
			localWins = localWinsConflictRule(metadata, dgtQueryCursor, legacyQueryCursor);
		}
		return localWins;
	}

	/**
	 * 
	 * @param metadata
	 * @param dgtQueryCursor
	 * @param legacyQueryCursor
	 * @return
	 */
	private static boolean localWinsConflictRule(final SyncMetaData metadata, final Cursor dgtQueryCursor, final Cursor legacyQueryCursor) {
		// True only when the provider modified time is strictly greater and the resolution is
		// MostRecentValues or LocalValues. Equal times give false, and so does provider 500
		// against legacy 400 under CloudValues.
		return (dgtQueryCursor.getLong(dgtQueryCursor.getColumnIndex(TableColumn.CommonColumns.modified.name())) > legacyQueryCursor.getLong(legacyQueryCursor.getColumnIndex(TableColumn.CommonColumns.modified.name())) && (metadata.getResolution() == Resolution.MostRecentValues || metadata.getResolution() == Resolution.LocalValues));
	}
}
