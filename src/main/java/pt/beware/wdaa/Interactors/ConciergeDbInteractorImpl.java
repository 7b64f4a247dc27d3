/*
 * Persists and reads concierge chat messages and user registrations through ORMLite DAOs from
 * AppDatabaseHelper, wrapping each operation in a Bolts Task so the database work runs off the
 * caller's thread. Message pages come back oldest-first. The newest stored message supplies the
 * value for getLastMessageDate and for the date correction applied when remote messages are
 * converted and saved. convertAndSaveMessages chains getLastMessage, MessageMapper and
 * saveMessages in that order. A single static SimpleDateFormat, switched to UTC by newInstance,
 * parses server dates in updateMessage.
 */
package pt.beware.wdaa.Interactors;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.concurrent.Callable;

import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.DB.Register;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Pojos.MessageMapper;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.services.AppDatabaseHelper;

public class ConciergeDbInteractorImpl implements ConciergeDbInteractor {
    private static final String TAG = "ConciergeDbInteractorImpl";
    /**
     * Shared by every instance. Its time zone is set only in newInstance, and updateMessage locks
     * on it around each parse.
     */
    private static SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_PATTERN, Locale.US);

    /**
     * Resets the shared formatter to UTC each time an instance is created, so date strings parsed
     * later are read as UTC.
     */
    public static ConciergeDbInteractorImpl newInstance() {
        df.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return new ConciergeDbInteractorImpl();
    }

    @Override
    public Task<List<CMessage>> getMessages(final int entityId, final long limit) {
        // With Long.MAX_VALUE as the upper bound, the date filter admits practically every message
        // for the entity, so this returns the newest page.
        return getMessages(entityId, limit, Long.MAX_VALUE);
    }

    @Override
    public Task<List<CMessage>> getMessages(int entityId, long limit, long lastMessageDate) {
        return Task.callInBackground(new Callable<List<CMessage>>() {
            @Override
            public List<CMessage> call() throws Exception {
                Log.d(TAG, "Get messages in DB");
                RuntimeExceptionDao<CMessage, Integer> dao = AppDatabaseHelper.getCMessageDao();
                QueryBuilder<CMessage, Integer> qb = dao.queryBuilder();
                // The strict less-than makes lastMessageDate exclusive, so passing the date of the
                // oldest shown message fetches the page before it without repeating that message.
                qb.where().eq("entityId", entityId).and().lt("messageDate", lastMessageDate);
                // Sorting newest-first, with id breaking ties between equal dates, lets limit keep
                // the most recent rows. For example, dates 10, 20 and 30 with lastMessageDate 25
                // and limit 2 select 20, then 10.
                qb.orderBy("messageDate", false).orderBy("id", false).limit(limit);
                List<CMessage> m = qb.query();
                Log.d(TAG, "Messages " + m);
                // Reversing puts the page back in chronological order, turning 20, 10 into 10, 20.
                Collections.reverse(m);
                return m;
            }
        });
    }


    @Override
    public Task<Integer> saveMessage(final CMessage cMessage) {
        return Task.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                RuntimeExceptionDao<CMessage, Integer> dao = AppDatabaseHelper.getCMessageDao();
                dao.create(cMessage);
                Log.d(TAG, "Inserted message in DB: " + cMessage.toStringMin());
                // Read after create so that an id assigned during the insert is returned.
                return cMessage.getId();
            }
        });
    }

    @Override
    public Task<Void> saveMessages(final List<CMessage> cMessages) {
        // All inserts run inside one callable handed to BaseDatabase.callInTransactionBackground.
        // Messages are created in list order, and an empty list inserts nothing.
        return BaseDatabase.callInTransactionBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                RuntimeExceptionDao<CMessage, Integer> dao = AppDatabaseHelper.getCMessageDao();
                for (CMessage cm : cMessages) {
                    dao.create(cm);
                    Log.d(TAG, "Inserted message in DB: " + cm.toStringMin());
                }
                return null;
            }
        });
    }

    @Override
    public Task<Void> updateMessage(final int messageId, final Message message) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Log.d(TAG, "Updating message with ID: " + messageId);
                RuntimeExceptionDao<CMessage, Integer> dao = AppDatabaseHelper.getCMessageDao();
                // messageId is the local primary key. The server's Message supplies only the
                // confirmed date.
                CMessage cmessage = dao.queryForId(messageId);
                cmessage.setPending(false);
                // Two sends may update at once; SimpleDateFormat is not thread-safe.
                synchronized (df) {
                    cmessage.setMessageDate(
                            df.parse(message.getMessageDate()).getTime()
                    );
                }
                // update writes the whole row by id and returns the number of rows changed, which
                // is only logged.
                int affected = dao.update(cmessage);
                Log.d(TAG, "Affected rows " + affected);
                return null;
            }
        });
    }

    @Override
    public Task<Void> cleanAllMessages() {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Log.d(TAG, "Deleting rows");
                RuntimeExceptionDao<CMessage, Integer> dao = AppDatabaseHelper.getCMessageDao();
                // A DeleteBuilder with no where clause deletes every CMessage row, across all
                // entities.
                dao.deleteBuilder().delete();
                Log.d(TAG, "Deleted rows");
                return null;
            }
        });
    }

    @Override
    public Task<CMessage> getLastMessage() {
        return Task.callInBackground(new Callable<CMessage>() {
            @Override
            public CMessage call() throws Exception {
                RuntimeExceptionDao<CMessage, Integer> dao = AppDatabaseHelper.getCMessageDao();
                QueryBuilder<CMessage, Integer> qb = dao.queryBuilder();
                // Ordering spans all entities, so the result is the newest message in the table
                // regardless of entityId.
                qb.orderBy("messageDate", false);
                qb.limit(1L);
                List<CMessage> list = dao.query(qb.prepare());
                Log.d(TAG, "Last message: " + list);
                return ListUtils.first(list);
            }
        });
    }


    @Override
    public Task<Boolean> isRegistered(final int entityId) {
        return Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Registration is checked by primary-key lookup, while getRegister filters the
                // entityId column instead.
                return AppDatabaseHelper.getRegistersDao().queryForId(entityId) != null;
            }

        });
    }

    @Override
    public Task<Void> saveRegister(final int entityId, final String username, final String password, final int conciergeId) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Log.d(TAG, "Create register for entity: " + entityId + " with username: " + username);
                // createOrUpdate overwrites an existing register with the same id rather than
                // inserting a duplicate. The constructor takes conciergeId before entityId.
                AppDatabaseHelper.getRegistersDao().createOrUpdate(new Register(conciergeId, entityId, username, password));
                return null;
            }
        });
    }

    @Override
    public Task<Boolean> isEmpty(final int entityId) {
        return Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Loads every message row for the entity and then tests the list, so the cost
                // grows with the stored history.
                return AppDatabaseHelper.getCMessageDao().queryForEq("entityId", entityId).isEmpty();
            }
        });
    }

    @Override
    public Task<Register> getRegister(final int entityId) {
        return Task.callInBackground(new Callable<Register>() {
            @Override
            public Register call() throws Exception {
                return ListUtils.first(AppDatabaseHelper.getRegistersDao().queryForEq("entityId", entityId));
            }
        });
    }

    @Override
    public Task<Date> getLastMessageDate() {
        return getLastMessage()
                .onSuccess(new Continuation<CMessage, Date>() {
                    @Override
                    public Date then(Task<CMessage> task) throws Exception {
                        // With no stored message the current time is used. Otherwise the stored
                        // millisecond timestamp becomes the Date.
                        return task.getResult() == null ? new Date() : new Date(task.getResult().getMessageDate());
                    }
                });
    }

    @Override
    public Task<Void> convertAndSaveMessages(final List<Message> messages) {
        // onSuccessTask skips mapping and saving when reading the last message fails, and passes
        // that error to the returned task.
        return getLastMessage().onSuccessTask(new Continuation<CMessage, Task<Void>>() {
            @Override
            public Task<Void> then(Task<CMessage> task) throws Exception {
                List<CMessage> cMessages = MessageMapper.fromMessage(messages);
                if (task.getResult() != null) { // if we have last message than we can correct dates
                    Long lastDate = task.getResult().getMessageDate();
                    correctDates(cMessages,  lastDate);
                }
                return saveMessages(cMessages);
            }
        });
    }

    /**
     * Walks the list in order and moves any date that falls below the running lastDate to one
     * millisecond past it. For example, lastDate 100 and dates 90, 95, 120 become 101, 102, 120,
     * so no incoming message ends up dated below the stored newest one.
     */
    private void correctDates(List<CMessage> cMessages, long lastDate) {
        Log.d(TAG, "LastDate: " + lastDate);
        for (CMessage m : cMessages) {
            Log.d(TAG, "MessageDate: " + m.getMessageDate());
            if (m.getMessageDate() < lastDate) {
                Log.d(TAG, "The received message has smaller date than last message, fix it set to: " + lastDate);
                // We can fix by adding on one msec to the last timestamp,
                // That will preserve the order
                lastDate = lastDate + 1L;
                m.setMessageDate(lastDate);
            }
        }
    }
}
