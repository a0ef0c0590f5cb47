/*
 * Builds and runs JPA queries over ScheduledTaskInfo rows, and wraps persist, merge and remove for
 * them. search turns a criteria object into an ordered map from JPQL condition fragments to
 * values. It joins the keys into a where clause, appends an order-by built from the criteria's
 * sort map, and then binds the map's values by position in that same order. Property names taken
 * from the criteria go through checkPath before they enter the query text. Each write method runs
 * in its own transaction and flushes at once.
 */
package com.alvavia.service.task;

import com.alvavia.mc.ScheduledTaskInfo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

import unnamed.Messages;

public class ScheduledTaskDao { 

    private final static Logger log = LoggerFactory.getLogger(ScheduledTaskDao.class);

    /**
     * Filled in by the container when this is built as a managed bean; the second constructor
     * supplies it directly instead.
     */
    @PersistenceContext
    private EntityManager entityManager;

    public ScheduledTaskDao() {}
    
    public ScheduledTaskDao(EntityManager entityManager) {
    	this.entityManager = entityManager;
    }


	/**
	 * Appends every key of the map followed by the and separator, then cuts the first character
	 * and the last four from the built text; with an empty map nothing is appended, so the query
	 * carries no where clause.
	 */
	private String buildWhereClause(Map<String, Object> params) {
		String result = Messages.get("");
		StringBuilder where = new StringBuilder();
		if (params.size() > 0) {
			where.append(Messages.get(" where "));
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				where.append(entry.getKey());
				where.append(Messages.get(" and "));
			}
			where.trimToSize();
			result = where.substring(1, where.length() - 4);
		}
		return result;
	}

	private Map<String, Object> buildParams(EntityService.ScheduledTaskInfoSearchCriteria criteria) {
		// LinkedHashMap keeps insertion order, and search relies on it: the n-th value iterated is
		// bound to positional parameter n. Keys are the condition text, so two criteria that
		// produce the same text (field and property naming the same path, say) leave a single
		// entry, and the later value wins.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		if (criteria.name != null) {
			// Case-insensitive substring match: the upper-cased name is wrapped in the wildcard
			// fragment on both sides and compared with upper(name).
			params.put(Messages.get("upper(name) like ?"), 
					Messages.get("%") +
					criteria.name.toUpperCase() +
					Messages.get("%"));
		}
		if (criteria.fieldValue != null) {
			params.put(Messages.get("") +
					checkPath(String.valueOf(criteria.field)) + Messages.get(" = ?"), criteria.fieldValue);
		}
		if (criteria.propertyValue != null) {
			params.put(Messages.get("") +
					checkPath(String.valueOf(criteria.property)) + Messages.get(" = ?"), criteria.propertyValue);
		}
		// Both date bounds apply to the start date, falling back to the created date when a task
		// has none; giving both bounds makes an inclusive range.
		if (criteria.startDate != null) {
			params.put(Messages.get("coalesce(startDate, createdDate) ") +
					EntityService.ScheduledTaskInfoSearchCriteria.Operator.greaterThanEqual + Messages.get(" ?"), criteria.startDate);
		}
		if (criteria.endDate != null) {
			params.put(Messages.get("coalesce(startDate, createdDate) ") +
					EntityService.ScheduledTaskInfoSearchCriteria.Operator.lessThanEqual + Messages.get(" ?"), criteria.endDate);
		}
		if (criteria.status != null) {
			params.put(Messages.get("status = ?"), criteria.status);
		}
		if (criteria.intervalType != null) {
			params.put(Messages.get("intervalType = ?"), criteria.intervalType);
		}
		if (criteria.immediate != null) {
			params.put(Messages.get("immediate = ?"), criteria.immediate);
		}
		// An empty component name is treated like null and adds no filter.
		if (criteria.componentName != null && criteria.componentName.length() > 0) {
			params.put(Messages.get("componentName = ?"), criteria.componentName);
		}
		if (criteria.processCount != null) {
			params.put(Messages.get("processCount = ?"), criteria.processCount);
		}
		if (criteria.interval != null) {
			params.put(Messages.get("interval = ?"), criteria.interval);
		}
		return params;
	}

	/**
	 * Throws instead of returning null when no row matches, so an unknown id always ends in an
	 * exception for the caller.
	 */
	public ScheduledTaskInfo findById(long id) {
		ScheduledTaskInfo result = ScheduledTaskInfo.getScheduledTaskInfoById(entityManager, id);
		if (result == null) {
			throw new IllegalArgumentException(Messages.get("") + id);
		}
		return result;
	}

	@Transactional
	public List<ScheduledTaskInfo> search(EntityService.ScheduledTaskInfoSearchCriteria criteria) {
		List<ScheduledTaskInfo> result = null;

		if (criteria == null) {
			throw new IllegalArgumentException(Messages.get(""));
		}

		Map<String, Object> params = buildParams(criteria);

		StringBuilder sb = new StringBuilder(Messages.get("from ScheduledTaskInfo "));
		sb.append(buildWhereClause(params));
		sb.append(buildOrderBy(criteria));

		log.info(Messages.get("") + sb.toString());
		Query query = entityManager.createQuery(sb.toString());

		// Parameters are numbered from 1 in the map's iteration order, which is the order in which
		// buildWhereClause joined the fragments.
		int i = 1;
		for (Iterator<Object> j = params.values().iterator(); j.hasNext();) {
			query.setParameter(i++, j.next());
		}
		result = query.getResultList();

		return result;
	}

	private String buildOrderBy(EntityService.ScheduledTaskInfoSearchCriteria criteria) {
		StringBuilder orderBy = new StringBuilder();
		String result = Messages.get("");
		// Each sort key is checked with checkPath and followed by asc when its value is true, desc
		// otherwise. The first character and the trailing comma are then cut. Sort order follows
		// the map's iteration order.
		if (criteria.sortOrder != null && criteria.sortOrder.size() > 0) {
			orderBy.append(Messages.get(" order by "));
			for (Map.Entry<String, Boolean> entry : criteria.sortOrder.entrySet()) {
				orderBy.append(checkPath(entry.getKey()));
				orderBy.append((entry.getValue() ? Messages.get(" asc,") : Messages.get(" desc,")));
			}
			orderBy.trimToSize();
			result = orderBy.substring(1, orderBy.length() - 1);
		}
		return result;
	}

	/**
	 * Accepts only dot-separated Java identifiers, so property names from criteria cannot carry
	 * other query text. "a.b" passes, while "a..b", "a." (the -1 split limit keeps the trailing
	 * empty segment) and "1a" throw.
	 */
	private static String checkPath(String path) {
		if (path == null) {
			throw new IllegalArgumentException("Invalid property path: null");
		}
		for (String part : path.split("\\.", -1)) {
			if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
				throw new IllegalArgumentException("Invalid property path: " + path);
			}
			for (int k = 1; k < part.length(); k++) {
				if (!Character.isJavaIdentifierPart(part.charAt(k))) {
					throw new IllegalArgumentException("Invalid property path: " + path);
				}
			}
		}
		return path;
	}

	@Transactional
	public void insert(ScheduledTaskInfo task) {
		// Flushing runs the insert now, so constraint failures surface in this call, and the row
		// exists before createTask goes on to schedule it.
		entityManager.persist(task);
		entityManager.flush();
	}

	@Transactional
	public void delete(ScheduledTaskInfo task) {
		// Reloads by id because remove requires an instance managed by this entity manager, while
		// the argument may be detached, for example the copy held in a Quartz job data map.
		task = ScheduledTaskInfo.getScheduledTaskInfoById(entityManager, task.getId());
		entityManager.remove(task);
		entityManager.flush();
	}

	@Transactional
	public void update(ScheduledTaskInfo task) {
		// merge copies the detached state onto a managed instance; the argument itself stays
		// detached.
		entityManager.merge(task);
		entityManager.flush();
	}
}
