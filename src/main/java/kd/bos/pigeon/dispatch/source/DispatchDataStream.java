/*
 * Sends a batch of dispatch tasks to remote service instances over RPC and reports the outcome for
 * each task and for the batch. Each task is filtered and routed to candidate services. It then
 * goes either to one service picked by a load balancer (collection) or, in broadcast mode, under
 * up to a set number of services. Tasks are grouped per target so each service gets one RPC. The
 * DispatchJobResult is the shared state: its result list is index-aligned with a copy of the
 * input, and its fail list and fail id set grow on filter, route, RPC or reject failures and
 * shrink when a later send is received. collection may then retry failed tasks once on a second
 * service, and both modes grade the batch as ALL, NONE or MORETHANONE.
 */
package kd.bos.pigeon.dispatch.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.data.PigeonSequentialDTO;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.mservice.DispatchMServiceResponse;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironment;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchJobResultType;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.pigeon.dispatch.tranformation.filter.DispatchFilterChain;
import kd.bos.pigeon.dispatch.tranformation.lb.DispatchLoadbalance;
import kd.bos.pigeon.dispatch.tranformation.lb.DispatchLoadbalanceFactory;
import kd.bos.pigeon.dispatch.tranformation.route.DispatchRoute;
import kd.bos.pigeon.dispatch.tranformation.route.DispatchRouteFactory;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Fields hold only the environment and the bizType read from it once; all batch state lives in the
 * DispatchJobResult each call creates.
 */
public class DispatchDataStream<T> {
	
	private static final Log LOGGER = LogFactory.getLog(DispatchDataStream.class);
	
	/**
	 * Read from env once in the constructor; it picks the filter chain, route and load balancer
	 * for every task.
	 */
	private final String bizType;
	
	public DispatchDataStream(
			DispatchExecutionEnvironment<T> env) {
		this.env = env;
		this.bizType = env.getBizType();
	}

	/**
	 * Supplies the bizType sent as the first argument of each dispatch RPC.
	 */
	private final DispatchExecutionEnvironment<T> env;
	
	/**
	 * Public entry for single-target dispatch. Any exception from doCollection, including an
	 * uncaught RPC failure in the sequential lookup, is logged and turned into a fresh result over
	 * the whole input graded NONE; per-task results built before the exception are not carried
	 * over.
	 */
	public DispatchJobResult<T> collection(List<DispatchTaskDTO<T>> dataList) {
		try {
			return doCollection(dataList);
		}catch(Exception e) {
			LOGGER.error("doCollectionError", e);
			DispatchJobResult<T> dispatchJobResult = new DispatchJobResult<>(dataList);
			dispatchJobResult.setJobResultType(DispatchJobResultType.NONE);
			
			return dispatchJobResult;
		}
	}

	private DispatchJobResult<T> doCollection(List<DispatchTaskDTO<T>> dataList) {
		DispatchJobResult<T> dispatchJobResult = new DispatchJobResult<>(dataList);
		// An empty batch is graded NONE without any filter, route or RPC work.
		if(dataList.size() == 0) {
			dispatchJobResult.setJobResultType(DispatchJobResultType.NONE);
			return dispatchJobResult;
		}
		
		// Every index used later refers to this copy; position i here matches position i of
		// taskResultList because the loop appends exactly one result per task.
		List<DispatchTaskDTO<T>> copyDataList = new ArrayList<>(dataList.size()); 
		copyDataList.addAll(dataList);
		
		List<DispatchTaskResultVO<T>> taskResultList = dispatchJobResult.getResultList();
		int filterFailSum = 0;
		int routeFailSum = 0;
		// Groups task positions by the service chosen for them, so each service is called once
		// with all of its tasks.
		Map<ServiceInfo,List<Integer>> mservice2IndexMap = new HashMap<>();
		for (int i = 0; i < copyDataList.size(); i++) {
			DispatchTaskDTO<T> tempTaskDTO = copyDataList.get(i);
			DispatchTaskResultVO<T> tempResultVO = new DispatchTaskResultVO<>(tempTaskDTO);
			// Appended before any check, so results stay index-aligned even for tasks that fail.
			taskResultList.add(tempResultVO);
			
			DispatchFilterChain dispatchFilterChain = new DispatchFilterChain.Builder().build(this.bizType);
			dispatchFilterChain.doFilter(tempTaskDTO, tempResultVO);
			boolean isFilterSuccess = tempResultVO.getFilterResultVO().isSuccess();
			// A filtered-out task is recorded as a FILTER failure with the filter's message and
			// never reaches routing; the failover pass never retries FILTER failures.
			if(!isFilterSuccess) {
				filterFailSum++;
				tempResultVO.setSuccess(false);
				tempResultVO.setFailTranformation(DispatchTaskFailTranformation.FILTER);
				tempResultVO.setMsg(tempResultVO.getFilterResultVO().getMsg());
				
				dispatchJobResult.getFailList().add(tempTaskDTO);
				dispatchJobResult.getFailIdSet().add(tempTaskDTO.getId());
				continue;
			}
			
			DispatchRoute dispatchRoute = DispatchRouteFactory.getDispatchRoute(this.bizType);
			List<ServiceInfo> mserviceInfoList = dispatchRoute.route(tempTaskDTO, tempResultVO);
			Boolean isSequential = null;
			boolean isRouteSuccess = tempResultVO.getRouteResultVO().isSuccess();
			// The route writes its own outcome into the result VO; here only the success flag is
			// cleared and the task joins the fail list.
			if(!isRouteSuccess) {
				routeFailSum++;
				tempResultVO.setSuccess(false);
				dispatchJobResult.getFailList().add(tempTaskDTO);
				dispatchJobResult.getFailIdSet().add(tempTaskDTO.getId());
				continue;
			}else {
				// Marked successful before sending; doFirstDispatch resets it when the RPC throws
				// or the service rejects the task.
				tempResultVO.setSuccess(true);

				//这里默认所有的服务是一种配置，所以只需要获取第一个即可
				isSequential = getQueueSequential(tempTaskDTO.getQueueName(),mserviceInfoList.get(0));
				// A queue the service does not know (null) is not sequential; the service rejects it.
				DispatchLoadbalance dispatchLoadbalance = DispatchLoadbalanceFactory.getDispatchLoadbalance(this.bizType, Boolean.TRUE.equals(isSequential));
				// The chosen service is the grouping key, so tasks picked for the same service
				// share one RPC.
				ServiceInfo targetServiceInfo = dispatchLoadbalance.select(mserviceInfoList,tempTaskDTO,tempResultVO);
				List<Integer> indexList = mservice2IndexMap.computeIfAbsent(targetServiceInfo,(key)->new ArrayList<>());
				indexList.add(i);
			}
		}
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("doCollection,dataSum={},filterFailSum={},routeFailSum={}", copyDataList.size(),filterFailSum,routeFailSum);
		}
		
		// Every task failed filtering or routing, so nothing is sent.
		if(mservice2IndexMap.size() == 0) {
			dispatchJobResult.setJobResultType(DispatchJobResultType.NONE);
			return dispatchJobResult;
		}
		
		// Each call may add to the fail list and rewrite per-task results before the count below.
		for(Entry<ServiceInfo,List<Integer>> tempEntry : mservice2IndexMap.entrySet()) {
			ServiceInfo mserviceInfo = tempEntry.getKey();
			List<Integer> indexList = tempEntry.getValue();
			doFirstDispatch(dispatchJobResult, copyDataList,taskResultList,mserviceInfo,indexList);
		}
		
		int failSize = dispatchJobResult.getFailList().size();
		if(failSize > 0) {
			dispatchJobResult.getFailList().removeIf(Objects::isNull);
			
			//重试
			boolean failoverEnable = Boolean.parseBoolean(System.getProperty("mq.pigeon.dispatch.failover.enable", "true"));
			if(failoverEnable) {
				clusterFailoverDispatch(dispatchJobResult,copyDataList);
			}
			
			failSize = dispatchJobResult.getFailList().size();
			// Filtered tasks are never retried, so reaching zero needs a batch with no filter
			// failures.
			if(failSize == 0) {
				dispatchJobResult.setJobResultType(DispatchJobResultType.ALL);
				return dispatchJobResult;
			}
			
			// Example: 5 tasks, task 1 filtered out, tasks 0 and 2 sent to A and 3 and 4 to B; B's
			// RPC throws, so 3 tasks fail; if failover delivers 3 and 4 the count is 1, neither 0
			// nor 5, so the batch is MORETHANONE.
			if(failSize == copyDataList.size()) {
				dispatchJobResult.setJobResultType(DispatchJobResultType.NONE);
			}else {
				dispatchJobResult.setJobResultType(DispatchJobResultType.MORETHANONE);
			}
			
			// Detail is logged only when a failure remains; a batch fully recovered by failover
			// returns above without logging.
			logFailResult(dispatchJobResult);
		}else {
			dispatchJobResult.setJobResultType(DispatchJobResultType.ALL);
		}
		
		return dispatchJobResult;
	}
	
	/**
	 * Public entry for broadcast dispatch; as in collection, any exception yields a fresh NONE
	 * result over the whole input.
	 */
	public DispatchJobResult<T> broadcastCollection(List<DispatchTaskDTO<T>> dataList,int maxBroadcastSize) {
		try {
			return doBroadcastCollection(dataList,maxBroadcastSize);
		}catch(Exception e) {
			LOGGER.error("doBroadcastCollection", e);
			DispatchJobResult<T> dispatchJobResult = new DispatchJobResult<>(dataList);
			dispatchJobResult.setJobResultType(DispatchJobResultType.NONE);
			
			return dispatchJobResult;
		}
	}
	
	
	/**
	 * Follows the same filter, route and grading steps as doCollection, but a non-sequential task
	 * may be listed under several services and no failover pass runs.
	 */
	private DispatchJobResult<T> doBroadcastCollection(List<DispatchTaskDTO<T>> dataList,int maxBroadcastSize) {
		DispatchJobResult<T> dispatchJobResult = new DispatchJobResult<>(dataList);
		if(dataList.size() == 0) {
			dispatchJobResult.setJobResultType(DispatchJobResultType.NONE);
			return dispatchJobResult;
		}
		
		List<DispatchTaskDTO<T>> copyDataList = new ArrayList<>(dataList.size()); 
		copyDataList.addAll(dataList);
		
		List<DispatchTaskResultVO<T>> taskResultList = dispatchJobResult.getResultList();
		int filterFailSum = 0;
		int routeFailSum = 0;
		Map<ServiceInfo,List<Integer>> mservice2IndexMap = new HashMap<>();
		for (int i = 0; i < copyDataList.size(); i++) {
			DispatchTaskDTO<T> tempTaskDTO = copyDataList.get(i);
			DispatchTaskResultVO<T> tempResultVO = new DispatchTaskResultVO<>(tempTaskDTO);
			taskResultList.add(tempResultVO);
			
			DispatchFilterChain dispatchFilterChain = new DispatchFilterChain.Builder().build(this.bizType);
			dispatchFilterChain.doFilter(tempTaskDTO, tempResultVO);
			boolean isFilterSuccess = tempResultVO.getFilterResultVO().isSuccess();
			if(!isFilterSuccess) {
				filterFailSum++;
				tempResultVO.setSuccess(false);
				tempResultVO.setFailTranformation(DispatchTaskFailTranformation.FILTER);
				tempResultVO.setMsg(tempResultVO.getFilterResultVO().getMsg());
				
				dispatchJobResult.getFailList().add(tempTaskDTO);
				dispatchJobResult.getFailIdSet().add(tempTaskDTO.getId());
				continue;
			}
			
			DispatchRoute dispatchRoute = DispatchRouteFactory.getDispatchRoute(this.bizType);
			List<ServiceInfo> mserviceInfoList = dispatchRoute.route(tempTaskDTO, tempResultVO);
			Boolean isSequential = null;
			boolean isRouteSuccess = tempResultVO.getRouteResultVO().isSuccess();
			if(!isRouteSuccess) {
				routeFailSum++;
				tempResultVO.setSuccess(false);
				dispatchJobResult.getFailList().add(tempTaskDTO);
				dispatchJobResult.getFailIdSet().add(tempTaskDTO.getId());
				continue;
			}else {
				// Success is not set here; in this mode it is set only when a service reports the
				// task received, which doBroadcastDispatch relies on to skip delivered tasks. The
				// shuffle changes which service answers the sequential lookup and which fall
				// inside the broadcast limit.
				Collections.shuffle(mserviceInfoList);
				//这里默认所有的服务是一种配置，所以只需要获取第一个即可
				isSequential = getQueueSequential(tempTaskDTO.getQueueName(),mserviceInfoList.get(0));
				// A sequential queue goes to exactly one service chosen by the load balancer. Any
				// other queue, or one the service does not know (null), is broadcast.
				if(Boolean.TRUE.equals(isSequential)) {
					DispatchLoadbalance dispatchLoadbalance = DispatchLoadbalanceFactory.getDispatchLoadbalance(this.bizType, isSequential);
					ServiceInfo targetServiceInfo = dispatchLoadbalance.select(mserviceInfoList,tempTaskDTO,tempResultVO);
					List<Integer> indexList = mservice2IndexMap.computeIfAbsent(targetServiceInfo,(key)->new ArrayList<>());
					indexList.add(i);
				}else {
					// Example: 5 routed services with maxBroadcastSize 3 list the task under the
					// first 3 after the shuffle; with maxBroadcastSize 0 or less the task is
					// listed nowhere, is never sent and is not added to the fail list.
					int tempMinBroadcastSize = Math.min(mserviceInfoList.size(), maxBroadcastSize);
					for(int j = 0; j<tempMinBroadcastSize; j++) {
						ServiceInfo tempServiceInfo = mserviceInfoList.get(j);
						List<Integer> indexList = mservice2IndexMap.computeIfAbsent(tempServiceInfo,(key)->new ArrayList<>());
						indexList.add(i);
					}
				}
			}
		}
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("doBroadcastCollection,dataSum={},filterFailSum={},routeFailSum={}", copyDataList.size(),filterFailSum,routeFailSum);
		}
		
		if(mservice2IndexMap.size() == 0) {
			dispatchJobResult.setJobResultType(DispatchJobResultType.NONE);
			return dispatchJobResult;
		}
		
		// Services are called in HashMap iteration order; because doBroadcastDispatch drops tasks
		// already marked successful, a task listed under several services is sent only until one
		// of them receives it.
		for(Entry<ServiceInfo,List<Integer>> tempEntry : mservice2IndexMap.entrySet()) {
			ServiceInfo mserviceInfo = tempEntry.getKey();
			List<Integer> indexList = tempEntry.getValue();
			doBroadcastDispatch(dispatchJobResult, copyDataList,taskResultList,mserviceInfo,indexList);
		}
		
		int failSize = dispatchJobResult.getFailList().size();
		if(failSize > 0) {
			// Without failover, a rejected or unreachable task stays failed unless another service
			// in the loop above received it.
			dispatchJobResult.getFailList().removeIf(Objects::isNull);
			
			failSize = dispatchJobResult.getFailList().size();
			if(failSize == 0) {
				dispatchJobResult.setJobResultType(DispatchJobResultType.ALL);
				return dispatchJobResult;
			}
			
			if(failSize == copyDataList.size()) {
				dispatchJobResult.setJobResultType(DispatchJobResultType.NONE);
			}else {
				dispatchJobResult.setJobResultType(DispatchJobResultType.MORETHANONE);
			}
			
			logFailResult(dispatchJobResult);
		}else {
			dispatchJobResult.setJobResultType(DispatchJobResultType.ALL);
		}
		
		return dispatchJobResult;
	}


	/**
	 * Builds one debug line per unsuccessful task with its id, queue and failure reason, plus
	 * message and service order when present; it does nothing when debug is off or the batch is
	 * ALL.
	 */
	private void logFailResult(DispatchJobResult<T> dispatchJobResult) {
		if(!LOGGER.isDebugEnabled()) {
			return;
		}
		if(dispatchJobResult.getJobResultType() == DispatchJobResultType.ALL) {
			return;
		}
		
		StringBuilder logStringBuilder = new StringBuilder();
		logStringBuilder.append("bizType:").append(this.bizType).append(",dispatchFailList:\n");
		List<DispatchTaskResultVO<T>> resultList = dispatchJobResult.getResultList();
		for (int i = 0; i < resultList.size(); i++) {
			DispatchTaskResultVO<T> taskResultVO = resultList.get(i);
			if(taskResultVO.isSuccess()) {
				continue;
			}
			
			DispatchTaskDTO<?> tempTaskDTO = taskResultVO.getDispatchTaskDTO();
			long tempId = tempTaskDTO.getId();
			logStringBuilder.append("id=").append(tempId)
			.append(",queue=").append(tempTaskDTO.getQueueName())
			.append(",failTranformation=").append(taskResultVO.getFailTranformation().getDesc());
			if(StringUtils.isNotEmpty(taskResultVO.getMsg())) {
				logStringBuilder.append(",msg=").append(taskResultVO.getMsg());
			}
			
			if(taskResultVO.getSortedMserviceInfoList() != null) {
				logStringBuilder.append(",sortedMserviceInfoList=").append(taskResultVO.getSortedMserviceInfoList());
			}
			
			logStringBuilder.append("\n");
		}
		
		LOGGER.debug(logStringBuilder.toString());
	}
	
	/**
	 * Sends one service's tasks in a single RPC to DispatchServiceFacade.dispatch with bizType,
	 * the tasks, their positions in copyDataList and this node's recorded queue size for that
	 * instance. The reject indexes in the reply are used directly as positions in taskResultList
	 * and copyDataList, so they must use the same numbering as the index list sent.
	 */
	private void doFirstDispatch(DispatchJobResult<T> dispatchJobResult, List<DispatchTaskDTO<T>> copyDataList,List<DispatchTaskResultVO<T>> taskResultList, ServiceInfo serviceInfo,
			List<Integer> indexList) {
		List<DispatchTaskDTO<T>> taskDTOList = new ArrayList<>(indexList.size());
		indexList.forEach(e->taskDTOList.add(copyDataList.get(e)));
		String ipPort = serviceInfo.getIp() + ":" + serviceInfo.getRpcPort();
		Object responseObject = null;
		try {
			responseObject = EndPointInvokeServiceHelper
			.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(), "kd.bos.pigeon.dispatch.mservice.DispatchServiceFacade", "dispatch", new Object[] { env.getBizType(),taskDTOList,indexList,
					PigeonQueueManager.getQueueSize(serviceInfo.getInstanceId()) });
		}catch(Exception e) {
			// A thrown call leaves responseObject null, marks every task of this group as an RPC
			// failure and adds all of them to the fail list, where the failover pass can pick them
			// up.
			LOGGER.error("doFirstDispatchError,targetInstanceId:{},ipPort:{}", serviceInfo.getInstanceId(), ipPort, e);
			
			indexList.forEach((index)->{
				DispatchTaskResultVO<?> dispatchTaskResultVO = taskResultList.get(index);
				dispatchTaskResultVO.setSuccess(false);
				dispatchTaskResultVO.setFailTranformation(DispatchTaskFailTranformation.RPC);
			});
			//dispatchServiceFacade不会抛出异常，有异常就是rpc报错
			dispatchJobResult.getFailList().addAll(taskDTOList);
			taskDTOList.forEach(tempTaskDTO->dispatchJobResult.getFailIdSet().add(tempTaskDTO.getId()));
		}
		
		if(responseObject != null) {
			DispatchMServiceResponse response = (DispatchMServiceResponse)responseObject;
			// Reject indexes and reasons are parallel lists: the i-th reason belongs to the i-th
			// index.
			if(!response.isAllReceive()) {
				List<Integer> rejectIndexList = response.getRejectIndexList();
				List<DispatchTaskFailTranformation> rejectReasonList = response.getRejectReasonList();
				for(int i=0;i<rejectIndexList.size();i++) {
					Integer tempRejectIndex = rejectIndexList.get(i);
					DispatchTaskFailTranformation failTranformation = rejectReasonList.get(i);
					DispatchTaskResultVO<?> dispatchTaskResultVO = taskResultList.get(tempRejectIndex);
					dispatchTaskResultVO.setSuccess(false);
					dispatchTaskResultVO.setFailTranformation(failTranformation);
					dispatchTaskResultVO.setMsg(failTranformation.getDesc());
					
					// In this mode each task sits in only one service group, so it is added
					// without a duplicate check.
					dispatchJobResult.getFailList().add(copyDataList.get(tempRejectIndex));
					dispatchJobResult.getFailIdSet().add(copyDataList.get(tempRejectIndex).getId());
				}
			}
			
			// Stores the queue size the service reported on the shared ServiceInfo; a mismatch
			// flag from the service triggers a refresh of the queue name cache.
			serviceInfo.setLastTaskQueueSize(response.getTaskQueueSize());
			if(!response.isCacheQueueSizeMatch()) {
				tryRefreshQueueCache(serviceInfo, ipPort);
			}
		}
	}

	/**
	 * Called after a dispatch RPC answered: the tasks are delivered, so a failed refresh is only
	 * logged.
	 */
	private void tryRefreshQueueCache(ServiceInfo serviceInfo, String ipPort) {
		try {
			refreshQueueCache(serviceInfo);
		}catch(Exception e) {
			LOGGER.error("refreshQueueCacheError,targetInstanceId:{},ipPort:{}", serviceInfo.getInstanceId(), ipPort, e);
		}
	}

	/**
	 * Reloads cached queue names. In app-split mode every known instance whose app name, taken
	 * from its instance id, equals the target's app name is queried; otherwise only the target is.
	 * A Set reply is cached as is, a List is copied into a HashSet, and any other reply, null
	 * included, leaves the cache unchanged. An exception from one instance ends the loop and skips
	 * the rest.
	 */
	private void refreshQueueCache(ServiceInfo serviceInfo) {
		if(Instance.isAppSplit()) {
			String appName = serviceInfo.getAppName();
			Set<ServiceInfo> copyAllServiceInfoSet = ServiceInfoManager.getCopyAllServiceInfoSet();
			for(ServiceInfo tempServiceInfo : copyAllServiceInfoSet) {
				String tempAppName = Instance.getAppNameFromInstanceId(tempServiceInfo.getInstanceId());
				if(appName.equals(tempAppName)) {
					Object responseObject = EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(), "kd.bos.mq.pigeon.PigeonQueueManager", "mserviceGetQueueNameSet", new Object[] {});
					if(responseObject instanceof Set) {
						Set<String> queueNameSet = (Set<String>)responseObject;
						LOGGER.info("addQueueCacheBySet,instanceId={},queue={}",tempServiceInfo.getInstanceId(),queueNameSet);
						PigeonQueueManager.cacheQueueNameSet(tempServiceInfo, queueNameSet);
					}else if(responseObject instanceof List) {
						List<String> queueNameList = (List<String>)responseObject;
						LOGGER.info("addQueueCacheByList,instanceId={},queue={}",tempServiceInfo.getInstanceId(),queueNameList);
						PigeonQueueManager.cacheQueueNameSet(tempServiceInfo, new HashSet<>(queueNameList));
					}
				}
			}
		}else {
			Object responseObject = EndPointInvokeServiceHelper.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(), "kd.bos.mq.pigeon.PigeonQueueManager", "mserviceGetQueueNameSet", new Object[] {});
			if(responseObject instanceof Set) {
				Set<String> queueNameSet = (Set<String>)responseObject;
				LOGGER.info("addQueueCacheBySet,instanceId={},queue={}",serviceInfo.getInstanceId(),queueNameSet);
				PigeonQueueManager.cacheQueueNameSet(serviceInfo, queueNameSet);
			}else if(responseObject instanceof List) {
				List<String> queueNameList = (List<String>)responseObject;
				LOGGER.info("addQueueCacheByList,instanceId={},queue={}",serviceInfo.getInstanceId(),queueNameList);
				PigeonQueueManager.cacheQueueNameSet(serviceInfo, new HashSet<>(queueNameList));
			}
		}
	}
	
	/**
	 * Returns the queue's sequential flag from the local cache, asking the given service on a
	 * miss. Only a reply that found the queue is cached; a null or not-found reply returns null
	 * and the service is asked again next time. RPC exceptions are not caught here and end the
	 * whole collection call.
	 */
	private Boolean getQueueSequential(String queueName, ServiceInfo serviceInfo) {
		Boolean isSequentialBoolean = PigeonQueueManager.getQueueSequential(queueName);
		if(isSequentialBoolean == null) {
			Object responseObject = EndPointInvokeServiceHelper.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(), "kd.bos.mq.pigeon.PigeonQueueManager", "mserviceGetQueueSequential",
					new Object[] { queueName });
			if(responseObject != null) {
				PigeonSequentialDTO pigeonSequentialDTO = (PigeonSequentialDTO)responseObject;
				if(pigeonSequentialDTO.isFind()) {
					isSequentialBoolean = pigeonSequentialDTO.getSequential();
					PigeonQueueManager.cacheQueueSequential(queueName, isSequentialBoolean);
				}
			}
		}
		
		return isSequentialBoolean;
	}
	
	/**
	 * Single retry round for doCollection: every unsuccessful task not failed by FILTER,
	 * ROUTE_NOSERVICE or ROUTE_NOCONSUMER and having more than one service in its sorted list is
	 * regrouped under the second entry of that list and sent again. Returns the number of tasks
	 * the retried services reported received.
	 */
	private int clusterFailoverDispatch(DispatchJobResult<T> dispatchJobResult, List<DispatchTaskDTO<T>> copyDataList) {
		int totalRetryDispatchSize = 0;
		Map<ServiceInfo,List<Integer>> mservice2IndexMap = new HashMap<>();
		
		List<DispatchTaskResultVO<T>> resultList = dispatchJobResult.getResultList();
		for(int i=0;i<resultList.size();i++) {
			DispatchTaskResultVO<T> taskResultVO = resultList.get(i);
			if(taskResultVO.isSuccess()) {
				continue;
			}
			if(taskResultVO.getFailTranformation() == DispatchTaskFailTranformation.FILTER) {
				continue;
			}
			if(taskResultVO.getFailTranformation() == DispatchTaskFailTranformation.ROUTE_NOSERVICE) {
				continue;
			}
			if(taskResultVO.getFailTranformation() == DispatchTaskFailTranformation.ROUTE_NOCONSUMER) {
				continue;
			}
			
			List<ServiceInfo> sortedMserviceInfoList = taskResultVO.getSortedMserviceInfoList();
			// With one candidate there is no other service to try.
			if(sortedMserviceInfoList.size() == 1) {
				continue;
			}
			
			//重试第二个
			ServiceInfo targetServiceInfo = sortedMserviceInfoList.get(1);
			List<Integer> indexList = mservice2IndexMap.computeIfAbsent(targetServiceInfo,(key)->new ArrayList<>());
			indexList.add(i);
		}
		
		
		for(Entry<ServiceInfo,List<Integer>> tempEntry : mservice2IndexMap.entrySet()) {
			ServiceInfo mserviceInfo = tempEntry.getKey();
			List<Integer> indexList = tempEntry.getValue();
			int retryDispatchSize = doFailoverDispatch(dispatchJobResult, copyDataList,dispatchJobResult.getResultList(),mserviceInfo,indexList);
			totalRetryDispatchSize+=retryDispatchSize;
		}
		
		return totalRetryDispatchSize;
	}
	

	/**
	 * Like doFirstDispatch, but for tasks already in the fail list: a thrown RPC only marks them
	 * as RPC failures without adding them again, received tasks become successful and leave the
	 * fail list and id set, and rejected ones keep failing with the new reason. Returns the
	 * received count, 0 when the RPC throws.
	 */
	private int doFailoverDispatch(DispatchJobResult<T> dispatchJobResult, List<DispatchTaskDTO<T>> copyDataList,List<DispatchTaskResultVO<T>> taskResultList, ServiceInfo serviceInfo,
			List<Integer> indexList) {
		int retryDispatchSize = 0;
		List<DispatchTaskDTO<T>> taskDTOList = new ArrayList<>(indexList.size());
		indexList.forEach(e->taskDTOList.add(copyDataList.get(e)));
		String ipPort = serviceInfo.getIp() + ":" + serviceInfo.getRpcPort();
		Object responseObject = null;
		try {
			responseObject = EndPointInvokeServiceHelper
			.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(), "kd.bos.pigeon.dispatch.mservice.DispatchServiceFacade", "dispatch", new Object[] { env.getBizType(),taskDTOList,indexList,
					PigeonQueueManager.getQueueSize(serviceInfo.getInstanceId()) });
		}catch(Exception e) {
			LOGGER.error("doFailoverDispatchError,targetInstanceId:{},ipPort:{}", serviceInfo.getInstanceId(), ipPort, e);
			indexList.forEach((index)->{
				DispatchTaskResultVO<?> dispatchTaskResultVO = taskResultList.get(index);
				dispatchTaskResultVO.setSuccess(false);
				dispatchTaskResultVO.setFailTranformation(DispatchTaskFailTranformation.RPC);
			});
		}
		
		if(responseObject != null) {
			DispatchMServiceResponse response = (DispatchMServiceResponse)responseObject;
			//这里针对筛选的机器都发送，只存在部分成功或者全部成功的情况
			List<Integer> receivedIndexList = response.getReceivedIndexList();
			// Both reply lists are read null-safely and regardless of the all-received flag.
			if(CollectionUtils.isNotEmpty(receivedIndexList)) {
				retryDispatchSize = receivedIndexList.size();
				for(int i=0;i<receivedIndexList.size();i++) {
					Integer tempReceivedIndex = receivedIndexList.get(i);
					DispatchTaskResultVO<?> taskResultVO = taskResultList.get(tempReceivedIndex);
					taskResultVO.setSuccess(true);
					taskResultVO.setFailTranformation(null);
					taskResultVO.setMsg(null);
					
					// List.remove(Object) drops the first entry equal to this task, which is the
					// same object added on the first attempt; doCollection's recount depends on
					// it.
					dispatchJobResult.getFailList().remove(copyDataList.get(tempReceivedIndex));
					dispatchJobResult.getFailIdSet().remove(copyDataList.get(tempReceivedIndex).getId());
				}
			}
			List<Integer> rejectIndexList = response.getRejectIndexList();
			List<DispatchTaskFailTranformation> rejectReasonList =  response.getRejectReasonList();
			if(CollectionUtils.isNotEmpty(rejectIndexList)) {
				for(int i=0;i<rejectIndexList.size();i++) {
					Integer tempRejectIndex = rejectIndexList.get(i);
					DispatchTaskFailTranformation failTranformation = rejectReasonList.get(i);
					
					// Rejected tasks are already in the fail list, so only their result is
					// updated.
					DispatchTaskResultVO<?> dispatchTaskResultVO = taskResultList.get(tempRejectIndex);
					dispatchTaskResultVO.setSuccess(false);
					dispatchTaskResultVO.setFailTranformation(failTranformation);
					dispatchTaskResultVO.setMsg(failTranformation.getDesc());
				}
			}
			serviceInfo.setLastTaskQueueSize(response.getTaskQueueSize());
			if(!response.isCacheQueueSizeMatch()) {
				tryRefreshQueueCache(serviceInfo, ipPort);
			}
		}
		
		return retryDispatchSize;
	}
	
	/**
	 * Sends one broadcast group's tasks that are not yet marked successful. Because a task can sit
	 * in several groups, fail list additions check the fail id set first, and a receipt here
	 * removes a failure left by an earlier group.
	 */
	private void doBroadcastDispatch(DispatchJobResult<T> dispatchJobResult, List<DispatchTaskDTO<T>> copyDataList,List<DispatchTaskResultVO<T>> taskResultList, ServiceInfo serviceInfo,
			List<Integer> indexList) {
		// Trims the group's own list in place, so the indexes sent match taskDTOList; a group
		// emptied this way still makes the RPC with empty lists.
		indexList.removeIf((tempIndex)->taskResultList.get(tempIndex).isSuccess());
		List<DispatchTaskDTO<T>> taskDTOList = new ArrayList<>(indexList.size());
		indexList.forEach(e->taskDTOList.add(copyDataList.get(e)));
		String ipPort = serviceInfo.getIp() + ":" + serviceInfo.getRpcPort();
		Object responseObject = null;
		try {
			responseObject = EndPointInvokeServiceHelper
			.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(), "kd.bos.pigeon.dispatch.mservice.DispatchServiceFacade", "dispatch", new Object[] { env.getBizType(),taskDTOList,indexList,
					PigeonQueueManager.getQueueSize(serviceInfo.getInstanceId()) });
		}catch(Exception e) {
			LOGGER.error("doBroadcastDispatch,targetInstanceId:{},ipPort:{}", serviceInfo.getInstanceId(), ipPort, e);
			indexList.forEach((index)->{
				DispatchTaskResultVO<?> dispatchTaskResultVO = taskResultList.get(index);
				dispatchTaskResultVO.setSuccess(false);
				dispatchTaskResultVO.setFailTranformation(DispatchTaskFailTranformation.RPC);
			});
			
			//dispatchServiceFacade不会抛出异常，有异常就是rpc报错
			// As on the reject path, the id set keeps a task out of the fail list a second time.
			taskDTOList.forEach(tempTaskDTO->{
				if(dispatchJobResult.getFailIdSet().add(tempTaskDTO.getId())) {
					dispatchJobResult.getFailList().add(tempTaskDTO);
				}
			});
		}
		
		if(responseObject != null) {
			DispatchMServiceResponse response = (DispatchMServiceResponse)responseObject;
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("doBroadcastDispatchResponse,targetServiceInfo:{},isAllReceive:{},indexList:{},receivedIndexList:{},rejectIndexList:{}",
						serviceInfo.getIp()+":"+serviceInfo.getRpcPort(),response.isAllReceive(),indexList,response.getReceivedIndexList(),response.getRejectIndexList());
			}
			List<Integer> receivedIndexList = response.getReceivedIndexList();
			for(int i=0;i<receivedIndexList.size();i++) {
				Integer tempReceivedIndex = receivedIndexList.get(i);
				DispatchTaskResultVO<?> dispatchTaskResultVO = taskResultList.get(tempReceivedIndex);
				// Records which service took the task; only this mode sets the target on the
				// result.
				dispatchTaskResultVO.setTargetServiceInfo(serviceInfo);
				dispatchTaskResultVO.setSuccess(true);
				dispatchTaskResultVO.setFailTranformation(null);
				dispatchTaskResultVO.setMsg(null);
				
				// Clears a failure an earlier group's rejection or RPC error left for this task.
				dispatchJobResult.getFailList().remove(copyDataList.get(tempReceivedIndex));
				dispatchJobResult.getFailIdSet().remove(copyDataList.get(tempReceivedIndex).getId());
			}
			if(!response.isAllReceive()) {
				List<Integer> rejectIndexList = response.getRejectIndexList();
				List<DispatchTaskFailTranformation> rejectReasonList = response.getRejectReasonList();
				for(int i=0;i<rejectIndexList.size();i++) {
					Integer tempRejectIndex = rejectIndexList.get(i);
					DispatchTaskFailTranformation failTranformation = rejectReasonList.get(i);
					DispatchTaskResultVO<?> dispatchTaskResultVO = taskResultList.get(tempRejectIndex);
					dispatchTaskResultVO.setSuccess(false);
					dispatchTaskResultVO.setFailTranformation(failTranformation);
					dispatchTaskResultVO.setMsg(failTranformation.getDesc());
					
					DispatchTaskDTO<T> tempTaskDTO = copyDataList.get(tempRejectIndex);
					// Example: a task rejected by service A is added once; if B also rejects it,
					// this check stops a second entry, and if B receives it instead, the loop
					// above removes it.
					if(!dispatchJobResult.getFailIdSet().contains(tempTaskDTO.getId())) {
						dispatchJobResult.getFailIdSet().add(tempTaskDTO.getId());
						dispatchJobResult.getFailList().add(tempTaskDTO);
					}
				}
			}
			
			serviceInfo.setLastTaskQueueSize(response.getTaskQueueSize());
			if(!response.isCacheQueueSizeMatch()) {
				tryRefreshQueueCache(serviceInfo, ipPort);
			}
		}
	}
	
}
